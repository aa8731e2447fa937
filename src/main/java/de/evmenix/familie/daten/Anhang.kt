package de.evmenix.familie.daten

// Ein gelesener Anhang.
class Anhang(val bytes: ByteArray, val name: String, val mime: String)
