#!/usr/bin/env bash
# Makes AndroidX AARs usable in a plain Maven build; exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin copied the AARs to target/aar/main (compile/runtime) and target/aar/test.
#  1. class path: unzips each AAR's classes.jar (+ libs/*.jar) into target/classes or target/test-classes
#  2. resources: aapt (v1) compiles src/main/res + every AAR's res against framework-res.apk (API 29)
#     into R.java for the app and each AAR package (target/generated-sources/aapt) and a resource APK
#     (target/resources.ap_: manifest, resources.arsc, res/, assets/)
#  3. Robolectric (binary resources mode) finds both through
#     target/test-classes/com/android/tools/test_config.properties
# Needs: bash, unzip, python3, aapt + android-framework-res (Debian: apt-get install aapt android-framework-res)
# Usage: android-prep.sh <basedir> <build dir> <app package>
set -euo pipefail
BASE=$1 OUT=$2 APP_PKG=$3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-prep.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
  exit 1
fi

X=$OUT/aar/x GEN=$OUT/generated-sources/aapt
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"
res=()   # first -S wins: the app's resources override the libraries'
if [ -d "$BASE/src/main/res" ]; then res=(-S "$BASE/src/main/res"); fi
pkgs=()
for scope in main test; do
  dest=$OUT/classes
  if [ "$scope" = test ]; then dest=$OUT/test-classes; fi
  for aar in "$OUT/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ -s "$d/R.txt" ]; then   # the library's code uses its own R class
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  done
done

# AAR res is written for aapt2 and a newer framework. Two edits make aapt v1 + framework-res.apk take it:
#  - aapt2's <id name="x"/> shorthand -> <item type="id" name="x"/>
#  - drop one-line <attr name="android:X"/> and <item name="android:X">..</item> whose android:X this
#    framework-res.apk lacks (API 29 lacks android:lStar, which androidx.core's ColorStateListItem uses)
values=(find "$X" -path '*/res/values*' -name '*.xml' -exec)
missing=$(comm -13 \
  <(aapt dump resources "$FRAMEWORK_RES" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u) \
  <("${values[@]}" grep -ohE '<(attr|item) name="android:[A-Za-z0-9_]+"' {} + | sed 's/.*android:\(.*\)"/\1/' | sort -u) \
  | paste -sd'|' -)
echo "android-prep.sh: attributes missing from $FRAMEWORK_RES, their uses dropped: ${missing:-none}"
"${values[@]}" sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  ${missing:+-e "/<attr name=\"android:($missing)\"[[:space:]]*\/>/d" -e "/<item name=\"android:($missing)\">.*<\/item>/d"} {} +

# aapt v1 has no manifest merger: the tests' manifest is the app's plus the <activity> entries of
# test-scope AARs (ui-test-manifest's ComponentActivity, which createComposeRule() needs). Manifest
# attributes newer than framework-res.apk (android:dataExtractionRules is API 31) are left out of that copy.
aapt dump resources "$FRAMEWORK_RES" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$X/framework-attrs.txt"
python3 - "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml" "$OUT/aar/test" "$X" <<'PY'
import glob, os, sys, xml.etree.ElementTree as ET
src, dst, test_aars, x = sys.argv[1:]
ANDROID = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', ANDROID[1:-1])
doc = ET.parse(src)
known = set(open(os.path.join(x, 'framework-attrs.txt')).read().split())
for element in doc.iter():
    for name in [n for n in element.attrib if n.startswith(ANDROID) and n[len(ANDROID):] not in known]:
        del element.attrib[name]
for aar in sorted(glob.glob(os.path.join(test_aars, '*.aar'))):
    lib = ET.parse(os.path.join(x, os.path.basename(aar)[:-4], 'AndroidManifest.xml'))
    doc.getroot().find('application').extend(lib.getroot().findall('application/activity'))
doc.write(dst, encoding='utf-8', xml_declaration=True)
PY

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  "${res[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"} -J "$GEN" -F "$OUT/resources.ap_"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar (NoSuchFieldError without it): alias
# each dropped S_android_X to the library's own attribute S_X of that name (android:lStar -> app:lStar)
if [ -n "$missing" ]; then
  find "$GEN" -name R.java -exec sed -i -E \
    "s/^( *public static final int )([A-Za-z0-9_]+)_($missing) = ([0-9]+);/&\n\1\2_android_\3 = \4;/" {} +
fi

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep.sh: $(ls "$X" | wc -l) AARs; R classes for $APP_PKG + ${#pkgs[@]} library packages; $OUT/resources.ap_"
