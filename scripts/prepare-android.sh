#!/usr/bin/env bash
# Usage: prepare-android.sh <basedir> <target-dir> <capacitor-src-main>
# Android's build steps that Maven lacks: installs Capacitor from npm when node_modules is missing, unpacks the
# AARs that dependency:copy-dependencies left in target/aar into target/classes, runs Debian's aapt over the
# app's, Capacitor's and every AAR's resources (R classes and target/resources.ap_), and writes Robolectric's
# test_config.properties.
set -euo pipefail
BASE=$1; T=$2; CAP=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$BASE"
[ -d "$CAP" ] || npm ci --ignore-scripts --no-audit --no-fund
rm -rf "$T/aars" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aars" "$T/generated-sources/r" "$T/classes" "$T/merged-assets" "$T/test-classes/com/android/tools"
RES=(); PACKAGES=()
for aar in "$T"/aar/*.aar; do
  dir="$T/aars/$(basename "$aar" .aar)"
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
  PACKAGES+=("$(grep -oP 'package="\K[^"]+' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt 10 knows neither the <id name=".."/> shorthand nor android:lStar (API 31; patch_lstar.py puts it back)
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    { grep -rl 'name="android:lStar"' "$dir/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
    RES+=(-S "$dir/res")
  fi
done
PACKAGES+=(com.getcapacitor.android)
cp -r "$CAP/assets/." "$T/merged-assets/"
cp -r "$BASE/src/main/assets/." "$T/merged-assets/"
# aapt's API 29 framework has no specialUse service type (API 34): its copy of the manifest goes without it
sed -E 's/ android:foregroundServiceType="specialUse"//' "$BASE/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -A "$T/merged-assets" \
  -M "$T/AndroidManifest.xml" -S "$BASE/src/main/res" -S "$CAP/res" "${RES[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  -F "$T/resources.ap_"
python3 "$BASE/scripts/patch_lstar.py" "$T/generated-sources/r"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.zendalio.app
PROPS
