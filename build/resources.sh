#!/usr/bin/env bash
# Run by Maven (generate-sources): Debian's aapt builds the resource table that Robolectric reads
# and the R classes, from src/main/res and the res/ of every AAR that maven-dependency-plugin
# copied into target/aar-files; each AAR's classes.jar goes into target/classes for the class path.
# Usage: resources.sh TARGET_DIR APP_PACKAGE FRAMEWORK_RES_APK
set -euo pipefail
target=$1 pkg=$2 framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
fixed=$target/aar-res
rout=$target/aapt-r
gen=$target/generated-sources/r
mkdir -p "$target/aars" "$fixed" "$rout" "$target/classes" "$target/test-classes/com/android/tools"
rm -rf "$gen" && mkdir -p "$gen"

for file in "$target"/aar-files/*.aar; do
  dir=$target/aars/$(basename "$file" .aar)
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done

packages=("$pkg" app.res)
resdirs=(-S "$base/src/main/res")
for aar in "$target"/aars/*/; do
  name=$(basename "$aar")
  if [ -f "$aar/classes.jar" ] && [ ! -f "$fixed/$name.classes" ]; then
    unzip -qo "$aar/classes.jar" -d "$target/classes"
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
    touch "$fixed/$name.classes"
  fi
  if [ -f "$aar/AndroidManifest.xml" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  if [ ! -d "$fixed/$name" ]; then
    # Rewrites of what aapt v1 rejects but aapt2 accepts (../shared/BUILD-NOTES.md).
    cp -r "$aar/res" "$fixed/$name.tmp"
    find "$fixed/$name.tmp" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    find "$fixed/$name.tmp" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    mv "$fixed/$name.tmp" "$fixed/$name"
  fi
  resdirs+=(-S "$fixed/$name")
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  "${resdirs[@]}" -I "$framework" -J "$rout" -F "$target/resources.ap_"

# One R class per package, all the same table; androidx.core still reads the lStar index.
src=$(find "$rout" -name R.java | head -n 1)
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
  dir=$gen/${p//.//}
  mkdir -p "$dir"
  sed -e "s/^package .*;/package $p;/" \
      -e 's/^\(\s*public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1\n        public static final int ColorStateListItem_android_lStar=\3;/' \
      "$src" > "$dir/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
