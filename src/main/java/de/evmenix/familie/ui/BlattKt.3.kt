package de.evmenix.familie.ui
