# Compiles native-lib (src/main/cpp, JNI + OpenCV) into <build dir>/native/libnative-lib.so; skipped when it is up to date.
# Usage: bash build/native.sh <build dir>
set -euo pipefail
so=$1/native/libnative-lib.so
[ -f "$so" ] && [ -z "$(find src/main/cpp build/native.sh -newer "$so")" ] && exit 0
mkdir -p "$1/native"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
# Debian's opencv4.pc comes only with libopencv-dev (all modules); core and imgproc suffice.
cv=$(pkg-config --cflags --libs opencv4 2>/dev/null || echo -I/usr/include/opencv4 -lopencv_imgproc -lopencv_core)
g++ -std=c++17 -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" src/main/cpp/*.cpp $cv -o "$so"
