// The start: runs the app under Robolectric (the phone's stand-in) from its manifest's launcher, with
// the stand-ins of stubs/ around it, and lets a person drive it with one command a line on standard
// input until its end. `help` lists the commands.
package standin

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(Session.FLAG, "true")
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { println(it.trace) }
        // Robolectric leaves threads behind that would keep Maven waiting.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    companion object {
        const val FLAG = "standin.session"
        const val HELP = """commands:
  screen                      the current activity, dialog and the texts and ids shown
  tap <id-name or text>       clicks a view, a popup or action-bar menu item
  longtap <id-name or text>   long-clicks a view
  type <id-name> <text>       puts text into a field
  back                        the back key
  allow | deny                answers the newest permission request
  wait <ms>                   lets the app run for a while
  shot <file.png>             a screenshot of the current window
  quit                        ends (so does the end of input)"""
    }

    @Test
    fun run() {
        if (System.getProperty(FLAG) == null) return
        val host = AndroidHost().boot()
        println(host.screen())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val (cmd, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "screen" -> print(host.screen())
                    "tap" -> if (!host.tap(rest)) println("nothing to tap: $rest")
                    "longtap" -> if (!host.tap(rest, long = true)) println("nothing to tap: $rest")
                    "type" -> rest.split(" ", limit = 2).let {
                        if (!host.type(it[0], it.getOrElse(1) { "" })) println("no field: ${it[0]}")
                    }
                    "back" -> host.back()
                    "allow" -> host.permission(true)
                    "deny" -> host.permission(false)
                    "wait" -> host.settle(rest.toLongOrNull() ?: 1000)
                    "shot" -> host.shot(File(rest)).also { println("saved $rest") }
                    "quit" -> break
                    else -> println(HELP)
                }
            } catch (e: Exception) {
                println("error: $e")
            }
        }
    }
}
