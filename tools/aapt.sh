#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aars, puts their classes in <target>/classes,
# links the app's and the libraries' resources with Debian's aapt into <target>/resources.ap_
# and compiles the generated R classes. Usage: aapt.sh <target> <framework-res.apk>
set -euo pipefail
target=$1; framework=$2; root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars; classes=$target/classes; gen=$target/generated-sources/r
mkdir -p "$classes" "$gen" "$target/assets"
args=(); packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; done
    if [ -d "$dir/res" ]; then
      # Three aapt2-only forms that Debian's aapt (API 29) does not read.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
        's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
         s#<attr\b[^>]*name="android:[^>]*>#$& =~ s/\s+format="[^"]*"//r#ge' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${args[@]}" -A "$target/assets" --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
javac -nowarn -d "$classes" $(find "$gen" -name '*.java')
