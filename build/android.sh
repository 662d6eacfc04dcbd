#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# the AARs' classes join the compiled classes, Debian's aapt compiles the resources (own and the AARs')
# into R classes and the resources apk that Robolectric loads, and native-lib is compiled (build/native.sh).
# Usage: build/android.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1 framework=$2
mkdir -p "$out/classes" "$out/test-classes/com/android/tools"
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r"
res=() packages=()
for file in "$out"/aar/*.aar; do
  name=$(basename "$file" .aar) aar="$out/aar/$(basename "$file" .aar)"
  [ -d "$aar" ] || unzip -qo "$file" 'classes.jar' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$out/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  if [ -d "$aar/res" ]; then
    cp -r "$aar/res" "$out/aar-res/$name"
    # Debian's aapt does not know the <id name="..."/> tag: the same id as an item
    find "$out/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$out/aar-res/$name")
  fi
done
extra=$(IFS=:; echo "${packages[*]}"):com.quasavex.cortexdecoderlibrary
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.apk" --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_custom_package=de.telvedex.cameralibrary\n' "$(cd "$out" && pwd)/resources.apk" \
  > "$out/test-classes/com/android/tools/test_config.properties"
[ ! -f build/native.sh ] || bash build/native.sh "$out"
