#!/usr/bin/env bash
# Before compiling: copies the app's sources that are in the build (all of src/main/java but those listed in
# sources-left-out.txt) to target/build-src, and runs Debian's aapt over the app's res and every library's res to make
# R (jp.co.taltario and each library package), the resource table target/resources.ap_ and Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")"
root=..
aars=$root/libs/target/aars
out=target
rm -rf $out/build-src $out/generated-sources/r && mkdir -p $out/build-src $out/generated-sources/r $out/test-classes/com/android/tools

(cd $root/src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##' | sort) > $out/all-sources.txt
grep -v '^#' sources-left-out.txt | sed 's/[[:space:]].*//' | grep -v '^$' | sort > $out/left-out.txt || true
comm -23 $out/all-sources.txt $out/left-out.txt | (cd $root/src/main/java && xargs cp --parents -t "$OLDPWD/$out/build-src")

res_args=(-S $root/src/main/res)
packages=()
for dir in $aars/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p $root/src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $root/src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -A $root/src/main/assets \
  --extra-packages "$extra" \
  -J $out/generated-sources/r -F $out/resources.ap_

abs=$(cd $root && pwd)
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$abs/src/main/AndroidManifest.xml
android_resource_apk=$abs/app/target/resources.ap_
android_merged_assets=$abs/src/main/assets
android_custom_package=jp.co.taltario
PROPS
