/*
 * Holds five composable lambdas, each wrapped by composableLambdaInstance once, when this object
 * is first used, and hands them out through getters. Lambdas 1 and 2 take a RowScope receiver plus
 * the Composer and an Int, so they fit row-scoped content slots. Lambdas 3 to 5 take only the
 * Composer and the Int. Each getter returns the stored field, so every call yields the same
 * instance across recompositions.
 */
package id.astro.scalper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/* compiled from: AstroApp.kt */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$AstroAppKt` {

    /**
     * The cast narrows the library's lambda type to the Function3 shape that the getter exposes.
     */
    private var lambda1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1842073265, false, `ComposableSingletons$AstroAppKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private var lambda2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(224632815, false, `ComposableSingletons$AstroAppKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private var lambda3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(159354506, false, `ComposableSingletons$AstroAppKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    private var lambda4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1498117929, false, `ComposableSingletons$AstroAppKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    private var lambda5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2089831165, false, `ComposableSingletons$AstroAppKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    fun `getLambda_1$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1
    }

    fun `getLambda_2$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda2
    }

    fun `getLambda_3$app_debug`(): Function2<Composer, Int, Unit> {
        return lambda3
    }

    fun `getLambda_4$app_debug`(): Function2<Composer, Int, Unit> {
        return lambda4
    }

    fun `getLambda_5$app_debug`(): Function2<Composer, Int, Unit> {
        return lambda5
    }
}
