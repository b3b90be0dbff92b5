// Stand-in for the outside SDK initialiser the application runs at start: no such SDK is part of
// this build.
package com.miritix.kennyrogers;

final class AppInitializer {
	private AppInitializer() {
	}

	static void init() {
	}
}
