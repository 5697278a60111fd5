package sh.wheeel.shell.bridge

/** Signals a refused bridge call; [describe] reports its message without the class name. */
class BridgeRefusal(message: String) : RuntimeException(message)
