// Starts the three stand-ins (not the real servers) on 127.0.0.1 and prints their addresses:
// the bot server (port: first argument, default 8080), the licence server (18090) and the broker's Open API (5036).
package stubs

import java.io.File

fun main(args: Array<String>) {
    val bot = BotServer()
    val botUrl = bot.start(args.firstOrNull()?.toInt() ?: 8080)
    val licence = LicenceServer().start()
    val openApi = OpenApiServer(bot)
    val wss = openApi.start()
    val pem = File.createTempFile("astro-stub-root", ".pem").apply { writeText(openApi.root.certificatePem()) }
    println("bot server    $botUrl  (also $botUrl/w/${bot.workerPort}/api/..., WebSocket /api/ws?token=...)")
    println("  token ${bot.token}  account ${bot.account}  password ${bot.password}  licence ${bot.licenseKey}  worker port ${bot.workerPort}")
    println("licence       $licence  (refuses every login, validation and ctrader call)")
    println("open api      $wss  clientId ${openApi.clientId}  accessToken ${openApi.accessToken}  account ${openApi.accountId}")
    println("  root certificate (trust it to connect): ${pem.path}")
    Thread.currentThread().join()
}
