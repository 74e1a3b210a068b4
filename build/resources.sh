#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and
# Debian's aapt makes com.renratix.trial.R, each AAR's R and target/resources.ap_ from
# src/main/res and the AARs' res, linked against Debian's framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aar/*.aar; do
	name=$(basename "$aar" .aar)
	mkdir -p "$out/$name"
	unzip -qo "$aar" -d "$out/$name"
	[ -f "$out/$name/classes.jar" ] && unzip -qo "$out/$name/classes.jar" -d target/classes -x 'META-INF/*' >/dev/null
	if [ -d "$out/$name/res" ]; then
		# aapt 1 knows only the long form of an id
		find "$out/$name/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
		res+=(-S "$out/$name/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J target/generated-sources/r -F target/resources.ap_ \
	${extra:+--extra-packages "$extra"}
