#!/usr/bin/env bash
# Turns the AARs that Maven copied to $OUT/aar/*.aar into what Robolectric and javac need.
#   - classes.jar (+ libs/*.jar) of every AAR  -> unpacked into $OUT/classes (compile + test class path)
#   - res/ of every AAR + Capacitor + app       -> aapt (Debian, API-29 framework-res) -> $OUT/android/resources.ap_
#   - R.java for Capacitor and every AAR package that has symbols -> $OUT/generated-sources/r
#   - com/android/tools/test_config.properties -> $OUT/generated-test-resources/android
# Usage: android-res.sh <target dir> <capacitor src/main dir>
set -euo pipefail
OUT=$1; CAP=$2; BASE=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
X=$OUT/aar-x; A=$OUT/android; GEN=$OUT/generated-sources/r; TR=$OUT/generated-test-resources/android/com/android/tools
rm -rf "$X" "$A" "$GEN"; mkdir -p "$X" "$A/assets" "$GEN" "$TR" "$OUT/classes"

RES=() PKGS=()
for aar in "$OUT"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d "$OUT/classes" 2> >(grep -v 'excluded filename not matched' >&2); done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$A/assets/"
  if [ -d "$d/res" ]; then
    # aapt 1 predates the <id name="x"/> shorthand that aapt 2 accepts.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  # Only packages whose code references their own R (non-empty R.txt) get an R class.
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
cp -r "$CAP/assets/." "$A/assets/"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$A/assets/"

# framework-res.apk is API 29; androidx.core >= 1.6 declares <attr name="android:lStar"/> (API 31).
# A second -I package "android" (id 0x01) supplies that one attribute with its real id.
mkdir -p "$A/stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$A/stub/AndroidManifest.xml"
cat > "$A/stub/res/values/attrs.xml" <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
aapt package -f -x -M "$A/stub/AndroidManifest.xml" -S "$A/stub/res" -F "$A/android-stub.apk"

# First -S wins: app, then Capacitor, then the libraries. --custom-package keeps aapt from writing
# ru.zalnevia.field.R (the committed one is used); the ids still come from src/main/res/values/public.xml.
IFS=:; EXTRA="${PKGS[*]}"; unset IFS
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" -I "$A/android-stub.apk" \
  -S "$BASE/src/main/res" -S "$CAP/res" "${RES[@]}" -A "$A/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$EXTRA" \
  -J "$GEN" -F "$A/resources.ap_" 2>&1 | grep -v '^ResourceType W' || true
[ -f "$A/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# Robolectric 4.18.1 reads only these three keys (DefaultManifestFactory); assets come from the -A inside the apk.
cat > "$TR/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=ru.zalnevia.field
EOF
