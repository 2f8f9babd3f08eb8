#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has
# copied the androidx AARs/jars listed in pom.xml to target/aar/{main,test}:
#  1. unpacks each AAR to target/aar/x/, puts classes.jar (+ libs/*.jar) into
#     target/classes (main) or target/test-classes (test), plain jars likewise;
#     the copies are then deleted (Maven re-copies them each build: stale versions never pile up);
#  2. aapt over the app's res + every main AAR's res: one resource table, R.java for the
#     app (unless a hand-written one is kept, see 2b) and for every AAR package (same ids),
#     compiled into target/classes, and target/resources.ap_ for Robolectric;
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; A=$T/aar; X=$A/x
rm -rf $T/main-src   # refilled next by maven-resources-plugin (main-src), so a file left out of the build leaves no copy
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(grep -o 'package="[^"]*"' $MANIFEST | head -1 | cut -d'"' -f2)
newer() { [ ! -e "$1" ] || [ -n "$(find "${@:2}" -newer "$1" -print -quit 2>/dev/null)" ]; }

# 1. classes
if newer $X/.done pom.xml tools || [ ! -d $T/classes/androidx ]; then
  [ -n "$(ls $A/main 2>/dev/null)" ] || { echo "android-prep: $A/main is empty: run it through mvn (dependency:copy fills it)" >&2; exit 1; }
  rm -rf $X $T/classes $T/test-classes; mkdir -p $X $T/classes $T/test-classes
  for s in main test; do
    out=$T/classes; [ $s = test ] && out=$T/test-classes
    for f in $A/$s/*; do
      n=$(basename "$f"); n=${n%.*}
      case $f in
        *.aar) d=$X/$s/$n; mkdir -p $d; unzip -qo "$f" -d $d
               for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x '*module-info.class' -d $out; done ;;
        *.jar) unzip -qo "$f" -x '*module-info.class' -d $out ;;
      esac
    done
  done
  # aapt (v1) lacks aapt2's <id name="x"/> shorthand; Debian's framework-res.apk (API 29) lacks android:lStar (API 31)
  find $X/*/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
  touch $X/.done
fi
rm -f $A/main/* $A/test/*

# 2a. manifest: the app's, plus the ComponentActivity that ui-test-manifest declares (for createComposeRule())
MERGED=$T/AndroidManifest.xml
if newer $MERGED $MANIFEST $X/.done; then
  frag=$(ls $X/test/*ui-test-manifest*/AndroidManifest.xml 2>/dev/null | head -1)
  awk 'FNR == NR { if (/<activity/) on = 1; if (on) a = a $0 "\n"; if (on && />/) on = 0; next }
       /<\/application>/ { printf "%s", a } { print }' ${frag:-/dev/null} $MANIFEST > $MERGED
fi

# 2b. resources.  A hand-written src/main/java/<app package>/R.java, if there is one, is kept:
#    its ids become a public.xml so that aapt assigns exactly those ids, and aapt's own app R is dropped.
HAND_R=src/main/java/${APP_PKG//.//}/R.java
if newer $T/resources.ap_ $X/.done src/main/res $MERGED $(ls $HAND_R 2>/dev/null); then
  trap '[ $? = 0 ] || rm -f $T/resources.ap_' EXIT   # a failed run must not look up to date next time
  res=(); pk=()
  if [ -f $HAND_R ]; then
    # "type name id" of every int in the hand-written R (styleable arrays and indexes left out)
    awk '/class[ \t]+[a-z_]+[ \t]*\{/ { match($0, /class[ \t]+[a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6); gsub(/[ \t]/, "", t) }
         t != "styleable" && /int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*0x7f/ {
           match($0, /int[ \t]+[A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4); gsub(/[ \t]/, "", n)
           match($0, /0x7f[0-9a-fA-F]+/); print t, n, substr($0, RSTART, RLENGTH) }' $HAND_R > $X/hand-r.txt
    # styles are left out of public.xml: R spells Theme.App as Theme_App (pin them in src/main/res/values/public.xml)
    mkdir -p $X/public-res/values
    { echo "<resources>"; awk '$1 != "style" { printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, $3 }' $X/hand-r.txt
      echo "</resources>"; } > $X/public-res/values/public.xml
    res+=(-S $X/public-res)
  fi
  for d in $X/main/*; do
    [ -d $d/res ] && res+=(-S $d/res)
    pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
  done
  G=$T/generated-sources/r; rm -rf $G; mkdir -p $G
  aapt package -f -m --auto-add-overlay -M $MERGED -S src/main/res "${res[@]}" -I "$FW" \
       -J $G --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $T/resources.ap_ --output-text-symbols $T
  if [ -f $HAND_R ]; then
    rm $G/${APP_PKG//.//}/R.java
    # every id of the hand-written R must be the one aapt gave
    while read t n id; do
      grep -qix "int $t $n $id" $T/R.txt || { echo "android-prep: $HAND_R: $t.$n=$id, but aapt gave $(grep " $t $n " $T/R.txt)" >&2; exit 1; }
    done < $X/hand-r.txt
  fi
  javac -nowarn -d $T/classes $(find $G -name '*.java')
  echo "android-prep: aapt: $((${#res[@]} / 2 + 1)) res dirs, R for ${#pk[@]} AAR packages$([ -f $HAND_R ] && echo ", $HAND_R kept" || echo " and $APP_PKG")"
fi

# 3. where Robolectric finds the manifest and the resource apk (it reads the manifest compiled into the apk)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$MERGED
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
