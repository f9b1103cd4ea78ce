#!/bin/bash
# Unpacks the AARs (classes and rewritten res), links the resources with Debian's aapt into R classes and
# the resource APK, and writes Robolectric's test_config.properties. Usage: build/aapt.sh BUILD_DIR
set -e
cd "$(dirname "$0")/.."
B=$(realpath -m "$1"); A=$B/aar
key=$(ls "$A/main" "$A/test" | md5sum)
if [ "$(cat "$A/done" 2>/dev/null)" != "$key" ]; then
  rm -rf "$A/x" "$A/res" "$A/packages" "$A/classes" "$A/test-classes"
  for f in "$A"/test/*.aar; do
    n=$(basename "$f" .aar); out=$A/classes
    [ -f "$A/main/$n.aar" ] || out=$A/test-classes
    mkdir -p "$A/x/$n" "$out"; unzip -qo "$f" -d "$A/x/$n"
    for j in "$A/x/$n"/classes.jar "$A/x/$n"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -d "$out" 2>/dev/null || [ $? = 1 ]; }
    done
    if [ "$out" = "$A/classes" ] && [ -d "$A/x/$n/res" ] && [ -n "$(ls "$A/x/$n/res")" ]; then
      r=$A/res/$n; mkdir -p "$r"; cp -r "$A/x/$n/res/." "$r"
      find "$r" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" \(name="android:\)#<attr \1#g' -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
      find "$r" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      [ -s "$A/x/$n/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A/x/$n/AndroidManifest.xml" | head -1 >> "$A/packages"
    fi
  done
  echo "$key" > "$A/done"
fi
mkdir -p "$B/classes" "$B/test-classes/com/android/tools"
cp -ru "$A/classes/." "$B/classes"; cp -ru "$A/test-classes/." "$B/test-classes"
args=(); for r in "$A"/res/*; do args+=(-S "$r"); done
[ -d src/main/assets ] && args+=(-A src/main/assets)
mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(sort -u "$A/packages" | paste -sd:)" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.rugby.league.news\n' \
  "$PWD/src/main/AndroidManifest.xml" "$B/resources.ap_" > "$B/test-classes/com/android/tools/test_config.properties"
