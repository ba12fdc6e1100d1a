#!/usr/bin/env bash
# Unpacks each AAR copied by maven-dependency-plugin: its classes.jar and libs/*.jar go into target/classes (so that the
# app compiles and runs against them), its res/ and AndroidManifest.xml stay under target/aars/<name>/ for aapt.
# aapt 1 can't read a few forms that newer AAR resources use; those are rewritten on the copy.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars && mkdir -p aars classes
for aar in aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "aars/$name"
  for jar in "aars/$name/classes.jar" aars/"$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2> >(grep -v "excluded filename not matched" >&2 || true)
  done
  res="aars/$name/res"
  if [ -d "$res" ]; then
    # <id name="x"/> in values -> <item type="id" name="x"/>
    find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # <attr format=... name="android:..."/> -> no format
    find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    # forward id references in layouts -> declare them
    find "$res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#="@id/#="@+id/#g' {} +
  fi
done
