/*
 * Non-negative positions are pager indices; negative ones are handled outside the pager.
 */
package com.galtario.volterman2.tutorial

enum class TutorialPage(val position:Int) {
    Connect(-3),
    Cancel(-2),
    Start(-1),
    TurnOn(0),
    WaitTurnOn(1),
    GPS(2)
}
