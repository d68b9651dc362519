#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (called by exec-maven-plugin).
#
#   android.sh unpack-aars <aar-dir> <class-dir>
#       Unzips every <aar-dir>/*.aar (put there by maven-dependency-plugin:copy-dependencies; plexus-archiver
#       has no 'aar' unarchiver, so unpack-dependencies can't do it) to <aar-dir>/<name>/, rewrites the
#       aapt2-only resource syntax Debian's aapt (v1) rejects, and unzips classes.jar + libs/*.jar into
#       <class-dir> (a directory that Maven/surefire put on the class path).
#
#   android.sh aapt <app-basedir> <build-dir> <app-package> <aar-dir>...
#       Runs aapt over the app res + every AAR res (as overlays, app first) against framework-res.apk:
#       R.java for the app package and every AAR package (--extra-packages; AARs ship no R class) into
#       <build-dir>/generated-sources/r, and the linked resource apk <build-dir>/resources.ap_
#       (what Robolectric's binary resource mode loads, see test_config.properties).
set -euo pipefail
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

unpack_aars() {
  local aars=$1 dest=$2
  mkdir -p "$dest"
  [ -d "$aars" ] || return 0
  for a in "$aars"/*.aar; do
    [ -f "$a" ] || continue
    local n="${a%.aar}"
    if [ ! -d "$n" ] || [ "$a" -nt "$n" ]; then
      rm -rf "$n"; mkdir -p "$n"; unzip -q -o "$a" -d "$n"
      if [ -d "$n/res" ]; then
        #  <id name="x"/>                        -> <item type="id" name="x"/>
        #  <attr format="..." name="android:x"/> -> <attr name="android:x"/>   (re-typing a framework attr)
        find "$n/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
        #  "@id/x" used before its "@+id/x" (aapt2 allows forward references; aapt1 does not)
        find "$n/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
    fi
  done
  for d in "$aars"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' -d "$dest" || [ $? -eq 11 ]; fi
    done
  done
}

run_aapt() {
  local base=$1 build=$2 pkg=$3; shift 3
  command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  [ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
  local res=(-S "$base/src/main/res") pkgs=() d p
  for aars in "$@"; do
    for d in "$aars"/*/; do
      [ -f "$d/AndroidManifest.xml" ] || continue
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      if [ -n "$p" ] && [ "$p" != "$pkg" ]; then pkgs+=("$p"); fi
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    done
  done
  if [ -d "$base/src/main/assets" ]; then res+=(-A "$base/src/main/assets"); fi
  local extra gen="$build/generated-sources/r"
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  rm -rf "$gen"; mkdir -p "$gen"
  set -x
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$FRAMEWORK" \
    -J "$gen" ${extra:+--extra-packages "$extra"} -F "$build/resources.ap_"
}

cmd=$1; shift
case "$cmd" in
  unpack-aars) unpack_aars "$@" ;;
  aapt) run_aapt "$@" ;;
  *) echo "unknown command $cmd" >&2; exit 2 ;;
esac
