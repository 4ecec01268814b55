#!/usr/bin/env bash
# Build step for Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class paths, and links all resources with Debian's aapt2 into target/resources.ap_.
# The committed src/main/java/com/zendetor/app/R.java stays the app's R: its numbers are kept as
# stable ids, and the R.java that aapt2 writes for the app is dropped.
set -euo pipefail
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
rm -rf "$T/aar/x" "$T/res" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

libs=() packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/x/$name"
  unzip -q -o "$aar" -d "$dir"
  # Runtime AARs go with the main classes, test-only ones with the test classes.
  dest="$T/test-classes"
  [ -f "$T/aar/main/$name.aar" ] && dest="$T/classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    "$AAPT2" compile --dir "$dir/res" -o "$T/res/$name.zip"
    libs+=("$T/res/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

"$AAPT2" compile --dir src/main/res -o "$T/res/app.zip"

# One line per field of the committed R.java: com.zendetor.app:TYPE/NAME = 0x7f......
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); name = $4; if (type == "style") gsub(/_/, ".", name)
                           printf "com.zendetor.app:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/com/zendetor/app/R.java > "$T/res/stable-ids.txt"

link=("$AAPT2" link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml
      --auto-add-overlay --stable-ids "$T/res/stable-ids.txt" --java "$T/generated-sources/r")
for lib in "${libs[@]}"; do link+=("$lib"); done
link+=(-R "$T/res/app.zip")
[ ${#packages[@]} -gt 0 ] && link+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
"${link[@]}"
rm -f "$T/generated-sources/r/com/zendetor/app/R.java"

# The stand-in servers' key (stubs/, see README), made fresh for each build and never committed.
rm -f "$T/stub-server.p12"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 7 -dname CN=merchant-backend.example \
  -ext SAN=dns:merchant-backend.example,dns:updates.example -storetype PKCS12 \
  -keystore "$T/stub-server.p12" -storepass changeit -keypass changeit -noprompt 2>/dev/null
