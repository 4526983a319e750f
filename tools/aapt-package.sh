#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars (their
# classes into target/classes), packs the app's and the libraries' resources with aapt v1, writes the R
# classes (the app's, and each library package's from its R.txt with the app's final ids) and
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_SRC="$T/generated-sources/r"

rm -rf "$T/aar" "$R_SRC" "$T/assets"
mkdir -p "$T/aar" "$R_SRC" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"

res_dirs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs belong to the tests.
  case "$name" in
    monitor-*|espresso-idling-resource-*) out="$T/test-classes" ;;
    *) out="$T/classes" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor format= on an android: attr of a declare-styleable.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
done
# Of the jars' META-INF only the Kotlin module files stay: kotlinc finds top-level functions through them.
find "$T/classes/META-INF" "$T/test-classes/META-INF" -type f ! -name '*.kotlin_module' -delete 2>/dev/null || true
rm -f "$T/classes/module-info.class"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi

# The app's resources come first: in aapt v1 the first -S wins.
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$FRAMEWORK" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A "$T/assets" \
  -J "$R_SRC" -F "$T/resources.ap_" --output-text-symbols "$T"

# One R per library package, holding that library's symbols with the values aapt gave them.
declare -A r_txts
for dir in "$T"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ "$pkg" != com.telmemex.mutual ] && r_txts[$pkg]+=" $dir/R.txt"
done
for pkg in "${!r_txts[@]}"; do
  out="$R_SRC/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  sort -u -k2,2 -k3,3 ${r_txts[$pkg]} | awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; $1 = $2 = $3 = ""; sub(/^ +/, ""); value[key] = $0; next }
    !(($2 " " $3) in value) { next }
    $2 != type {
      if (type != "") print "  }"
      type = $2
      print "  public static final class " type " {"
    }
    { print "    public static final " $1 " " $3 " = " value[$2 " " $3] ";" }
    BEGIN { print "package " pkg ";\n\npublic final class R {" }
    END { if (type != "") print "  }"; print "}" }
  ' "$T/R.txt" - > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.telmemex.mutual
EOF
