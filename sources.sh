#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources): links every source file of src/main/java
# except those named in excluded.txt into target/src, the source root Kotlin compiles.
# stubs/ (the stand-ins for outside code, see README) is linked in whole as a second source root.
# With ALL=1 (mvn -Dall=1) the list is ignored, so the build shows what is still left to bring in.
set -e
S=src/main/java/com/ralterel/app; D=target/src/com/ralterel/app
rm -rf target/src; mkdir -p $D
ls $S | grep '\.kt$' > target/all-sources.txt
if [ "$ALL" = 1 ]; then cp target/all-sources.txt target/included.txt
else grep -vxF -f excluded.txt target/all-sources.txt > target/included.txt || true; fi
while read -r n; do ln -s "$PWD/$S/$n" "$D/$n"; done < target/included.txt
mkdir target/src/stubs; cp -rs "$PWD/stubs/." target/src/stubs/
