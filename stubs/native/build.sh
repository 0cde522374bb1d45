#!/bin/bash
# Builds the stand-in native libraries (see stubs/native/README in the main README): each folder
# stubs/native/<name>/ becomes <out>/lib<name>.so, from its .c and .cpp files.
# Usage: build.sh <out dir>
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?out dir}
mkdir -p "$out"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
flags="-O1 -fPIC -shared -I$java_home/include -I$java_home/include/linux -I/usr/include/bullet -I$here"
for dir in "$here"/*/; do
	[ -d "$dir" ] || continue
	name=$(basename "$dir")
	srcs=$(find "$dir" -name '*.c' -o -name '*.cpp' | sort)
	[ -n "$srcs" ] || continue
	lib="$out/lib$name.so"
	objs=()
	for src in $srcs; do
		obj="$out/obj/$name/$(basename "$src").o"
		mkdir -p "$(dirname "$obj")"
		case "$src" in
			*.c) gcc -c $flags -o "$obj" "$src" ;;
			*) g++ -c -std=c++17 $flags -o "$obj" "$src" ;;
		esac
		objs+=("$obj")
	done
	g++ $flags -o "$lib" "${objs[@]}" -lBulletDynamics -lBulletCollision -lLinearMath -ljpeg
done
