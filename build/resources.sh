#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked AAR's classes on the class path,
# links the app's and the libraries' resources with aapt into R and a resource package, and writes
# the R of each library package plus Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
for kind in aar aar-test; do
  for file in "$target/$kind-files"/*.aar; do
    [ -f "$file" ] || continue
    dir=$target/$kind/$(basename "$file" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$file" -d "$dir"; }
  done
done
for dir in "$target"/aar/* "$target"/aar-test/*; do
  [ -d "$dir" ] || continue
  case $dir in */aar-test/*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? = 1 ]; }
  done
done
res=(-S "$base/src/main/res")
for dir in "$target"/aar/*; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$gen" -F "$target/resources.ap_"
app=$gen/com/actson/mobile/R.java
sed -i 's/public static final class \([a-z]*\) {/public static class \1 {/' "$app"
kinds=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$app")
for manifest in "$target"/aar/*/AndroidManifest.xml "$target"/aar-test/*/AndroidManifest.xml; do
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1
done | sort -u | while read -r pkg; do
  [ "$pkg" = com.actson.mobile ] && continue
  mkdir -p "$gen/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for kind in $kinds; do echo "  public static class $kind extends com.actson.mobile.R.$kind {}"; done
    echo "}"
  } > "$gen/${pkg//.//}/R.java"
done
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.actson.mobile
PROPS
