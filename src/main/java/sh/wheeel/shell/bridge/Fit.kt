package sh.wheeel.shell.bridge

/** How well one argument fits one parameter: its [cost] (lowest total wins) and the [value] to pass. */
class Fit(val cost: Int, val value: Any?)
