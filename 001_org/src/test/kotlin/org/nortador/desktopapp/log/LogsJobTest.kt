package org.nortador.desktopapp.log

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import org.nortador.desktopapp.RunningProgram

/** J44: the program logs to logs/desktopapp.log in its data directory. */
class LogsJobTest {

    @Test
    fun `logs go to the data directory`() {
        RunningProgram.start()
        assertContains(File(RunningProgram.dataDir, "logs/desktopapp.log").readText(), "Running hook")
    }
}
