#!/usr/bin/env bash
# Runs in process-classes: builds target/native/libbrabelio.so (the engine and the sound stand-in).
set -euo pipefail
cd "$(dirname "$0")/.."
shopt -s nullglob
src=(src/main/c/*.c stubs/c/*.c)
if [ ${#src[@]} -eq 0 ]; then echo "native.sh: WARNING: no C sources yet" >&2; exit 0; fi
jh=${JAVA_HOME:-}
if [ ! -f "$jh/include/jni.h" ]; then jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")"); fi
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o target/native/libbrabelio.so "${src[@]}" -lm
