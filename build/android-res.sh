#!/usr/bin/env bash
# Unpacks the support-library AARs (classes into the class output, test-only AARs into
# target/aar/test-classes, which surefire adds to the test class path), links the app's and the AARs' resources with aapt into R and target/resources.ap_, and
# writes the config through which Robolectric finds the manifest and the resources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
unpacked=$target/aar/unpacked
mkdir -p "$target/classes" "$target/aar/test-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$unpacked"

unpack () { # aar, classes dir
  local name dir
  name=$(basename "$1" .aar); dir=$unpacked/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # an empty jar (umbrella AARs such as support-v4) makes unzip answer 11: nothing to extract
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
}

res_args=(); packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar/test/*.aar; do
  if [ ! -f "$target/aar/main/$(basename "$aar")" ]; then unpack "$aar" "$target/aar/test-classes"; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solvivel.laguromantis.rockterkeren
PROPS
