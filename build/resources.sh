#!/usr/bin/env bash
# Does the part of Android's build that Maven can't (run by Maven in generate-sources):
#  1. unpacks the AARs that dependency:copy-dependencies put in target/aars, their classes onto the
#     class path (target/classes) and their resources for aapt, and the test AARs' classes
#     (target/test-aars) onto the test class path;
#  2. builds the raw data files from data/ (see README): each database is gzip of [its first 2048
#     bytes AES-encrypted with the MD5 of the signing certificate + the rest], the timetables zips;
#  3. runs aapt: R.java for the app and each library package, and target/resources.ap_, the
#     resources APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/data" "$T/db" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/data/raw" "$T/db" "$T/generated-sources/r"

for aar in "$T"/test-aars/*.aar; do
	unzip -p "$aar" classes.jar > "$T/aar/test.jar" && unzip -qo "$T/aar/test.jar" -d "$T/test-classes"
done

res=() pkgs=()
for aar in "$T"/aars/*.aar; do
	d="$T/aar/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$d"
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
	done
	[ -d "$d/res" ] && res+=(-S "$d/res")
	[ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

# The data: databases ...
key=$(md5sum data/signing.der | cut -c1-32)
for db in busdata2 busstr2_e busstr2_t busstr2_s; do
	f="$T/db/$db.db"
	if [ "$db" = busdata2 ]; then
		sqlite3 "$f" < data/busdata2.sql
	else
		l=${db#busstr2_}
		sqlite3 "$f" <<-SQL
			.read data/busstr2.sql
			.mode tabs
			.import data/bigareas.tsv b_in
			.import data/areas.tsv a_in
			.import data/stops.tsv n_in
			INSERT INTO b SELECT id, n_$l FROM b_in;
			INSERT INTO a SELECT id, n_$l, b FROM a_in;
			INSERT INTO n SELECT id, n_$l, r_$l, a, t, g, s FROM n_in;
			DROP TABLE b_in; DROP TABLE a_in; DROP TABLE n_in;
			VACUUM;
		SQL
	fi
	{ head -c 2048 "$f" | openssl enc -aes-128-ecb -K "$key"; tail -c +2049 "$f"; } | gzip -9n > "$T/data/raw/$db.gzip"
done
# ... and timetables, each "<d>_<route>_2.txt" right after its "<d>_<route>.txt"
for l in e t s; do
	(cd "data/timetables/$l" && LC_ALL=C ls | while read -r f; do
		[ -f "${f%_2.txt}.txt" ] && [ "$f" != "${f%_2.txt}.txt" ] && continue
		echo "$f"; [ -f "${f%.txt}_2.txt" ] && echo "${f%.txt}_2.txt"; true
	done | zip -qX -@ "../../../$T/data/raw/data_$l.zip")
done

aapt package -f -m --auto-add-overlay -0 html -0 gzip -0 zip \
	-M src/main/AndroidManifest.xml -S src/main/res -S "$T/data" "${res[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-J "$T/generated-sources/r" -F "$T/resources.ap_"
