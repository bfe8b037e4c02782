#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars: their classes.jar goes into the classes folder (the
# test-only ones into test-classes), where both compilers and the tests find it. Then aapt makes
# tv.dratenix.loilonote.R and the libraries' R classes from src/main/res and the AARs' res/, the resource
# package that Robolectric reads (with src/main/assets), and its test_config.properties.
# Usage: aapt.sh <project dir> <target dir>
set -euo pipefail
base=$1 target=$2
gen=$target/generated-sources/r cfg=$target/generated-test-resources/com/android/tools
rm -rf "$gen" && mkdir -p "$gen" "$cfg" "$target/classes" "$target/test-classes"
args=() packages=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  if [ ! -d "$aar" ]; then
    unzip -q -o "$file" -d "$aar"
    case $(basename "$aar") in androidx.test.*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    [ ! -f "$aar/classes.jar" ] || unzip -q -o "$aar/classes.jar" -d "$classes"
  fi
  [ -d "$aar/res" ] || continue
  args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
# media and napis are libraries of the app whose code reads their resources through an R of their own.
packages+=(tv.dratenix.media tv.dratenix.napis)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${args[@]}" -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$cfg/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tv.dratenix.loilonote
CFG
