#!/usr/bin/env bash
# Compiles the app's resources with the res/ of every AAR into target/resources.ap_ (the resource
# apk that Robolectric loads), writes the AndroidX R classes and puts the AARs' classes on the
# classpath. Run by Maven in generate-sources, after copy-dependencies put the AARs in target/aars.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r && mkdir -p aar generated-sources/r classes
res=() packages=()
for file in aars/*.aar; do
    dir=aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    # aapt 1 knows no API 30+ resource folders and reads <id name=.../> only as <item type="id" .../>.
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F resources.ap_ -m -J generated-sources/r
# The app's own R is src/main/java/com/drarirex/webview/R.java; its ids are pinned in public.xml.
rm generated-sources/r/com/drarirex/webview/R.java
