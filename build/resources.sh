#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (as Maven's generate-sources step):
# R.java for the app and for every unpacked AAR package, the resource apk Robolectric reads,
# and each AAR's classes.jar unpacked into the classes folder so it is on the classpath.
set -euo pipefail
base=$1
out=$2
aars=$out/aars
mkdir -p "$aars"
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
for aar in "$out"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    # aapt reads ids only in the older <item type="id"> form
    [ -d "$dir/res/values" ] && sed -i 's|<id name=|<item type="id" name=|' "$dir"/res/values/*.xml
  fi
done
res_args=()
packages=()
for dir in "$aars"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unpacked" ]; then
    unzip -qo "$dir/classes.jar" -d "$out/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
    touch "$dir/.unpacked"
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.zenvevo.AVTMobile
PROPS
