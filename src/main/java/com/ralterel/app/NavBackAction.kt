package com.ralterel.app

enum class NavBackAction {
    POP,            // parent is directly below, or unknown
    CLEAR_TO_PARENT,// parent is deeper in the stack
    INSERT_PARENT,  // parent is not in the stack
}
