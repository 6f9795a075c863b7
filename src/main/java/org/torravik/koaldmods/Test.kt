/*
 * Holds three hard-coded Mod entries, each built from four positional strings. The second and
 * third entries share the same image and file URLs and differ only in title and description.
 */
package org.torravik.koaldmods

object Test {
    val MODS = listOf(Mod(
        "Test Mod 1", """Really great addon which includes 20+ features

Some of them changing interaction, some change interface
""",
        "http://mods.example/furniture/img/f1.jpg",
        "http://mods.example/furniture/files/furni.mcpack",
    ), Mod(
        "Test Mod 2 ",
        """This decoration addon changes view and experience
!""",
        "http://mods.example/furniture/img/f2.jpg",
        "http://mods.example/furniture/files/furni2.mcpack"
    ),Mod(
        "Test Mod 3 ",
        """This only for test
!""",
        "http://mods.example/furniture/img/f2.jpg",
        "http://mods.example/furniture/files/furni2.mcpack"
    ))
}
