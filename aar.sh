# Maven reads no AAR: put each one's classes in target/classes, with the ids of its R.txt, one per
# name in all packages as in a merged app (only ids work without resources).
set -eo pipefail
cd target
for a in $(grep -o "/.*\.aar$" deps); do
  d=x/$(basename $a .aar)
  mkdir -p $d classes && (cd $d && jar xf $a) && (cd classes && jar xf ../$d/classes.jar)
  grep -o 'package="[^"]*' $d/AndroidManifest.xml
  cat $d/R.txt
done | awk '/^package/ {
  if (o) print "}}" > o
  p = substr($0, 10); system("mkdir -p r/" p)
  print "package " p "; public final class R { public static final class id {" > (o = "r/" p "/R.java")
}
$2 == "id" {
  if (!($3 in id)) id[$3] = 2130706432 + n++
  print "public static int " $3 "=" id[$3] ";" > o
}
END { print "}}" > o }'
javac -d classes $(find r -name R.java)
