#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs (copied to target/aars by maven-dependency-plugin)
# onto target/classes, compiles the resources with aapt into target/resources.ap_ and the R
# sources, and writes the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
rm -rf "$T/aar" "$T/assets"
mkdir -p "$T/aar" "$T/assets"

res=() pkgs=()
for a in "$T"/aars/*.aar; do
  [ -e "$a" ] || continue
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
  if [ -d "$d/res" ]; then
    # aapt1 rejects these in the libraries' res: <id name=".."/>, format= on android: attrs,
    # and forward references "@id/..." outside values.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]*\(name="android:\)#<attr \1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done

if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi
app_res=() manifest=src/main/AndroidManifest.xml
if [ -d src/main/res ]; then app_res=(-S src/main/res); fi
if ! grep -rqs 'name="app_name"' src/main/res || ! grep -rqs 'name="AppTheme"' src/main/res; then
  echo "android-res.sh: WARNING: src/main/res lacks app_name/AppTheme; label and theme left out" >&2
  manifest=$T/AndroidManifest.xml
  sed -e 's#android:label="@string/app_name"##' -e 's#android:theme="@style/AppTheme"##' \
    src/main/AndroidManifest.xml > "$manifest"
fi
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$FW" "${app_res[@]}" "${res[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" --custom-package brabelio.runsfast --extra-packages "$extra" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=brabelio.runsfast
EOF
