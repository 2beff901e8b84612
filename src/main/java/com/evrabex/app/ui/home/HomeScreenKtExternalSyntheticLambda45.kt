/*
 * Holds a HomeUiState, an enabled flag, three one-argument handlers, twelve actions and two change
 * words. invoke calls HomeScreenKt.HomeScreenLayout itself with them, not a separate restart
 * function. Unlike the other holders it carries no modifier and no defaults word, so the forwarded
 * call ends with changed and changed1 followed by the composer and flags.
 */
package com.evrabex.app.ui.home

import androidx.compose.runtime.Composer

// Holds the layout state and callbacks and forwards them, with the composer and change flags, when the composition restarts.
class HomeScreenLayoutRecomposer : Function2<Any?, Any?, Any?> {
    /**
     * The state object is kept as the one given at construction. A later invoke uses this same
     * reference, not any newer state.
     */
    @JvmField val state: HomeUiState
    /**
     * enabled is a plain Boolean and is passed second, right after the state.
     */
    @JvmField val enabled: Boolean
    /**
     * The three handlers go before all twelve actions, and each one's meaning comes only from its
     * position in the HomeScreenLayout call.
     */
    @JvmField val firstHandler: Function1<*, *>
    @JvmField val secondHandler: Function1<*, *>
    @JvmField val thirdHandler: Function1<*, *>
    @JvmField val firstAction: Function0<*>
    @JvmField val secondAction: Function0<*>
    @JvmField val thirdAction: Function0<*>
    @JvmField val fourthAction: Function0<*>
    @JvmField val fifthAction: Function0<*>
    @JvmField val sixthAction: Function0<*>
    @JvmField val seventhAction: Function0<*>
    @JvmField val eighthAction: Function0<*>
    @JvmField val ninthAction: Function0<*>
    @JvmField val tenthAction: Function0<*>
    @JvmField val eleventhAction: Function0<*>
    @JvmField val twelfthAction: Function0<*>
    /**
     * With two change words and no defaults word, the argument count differs from the other
     * holders, so the patterns cannot be copied between them unchanged.
     */
    @JvmField val changed: Int
    @JvmField val changed1: Int

    constructor(
        state: HomeUiState, enabled: Boolean, firstHandler: Function1<*, *>, secondHandler: Function1<*, *>,
        thirdHandler: Function1<*, *>, firstAction: Function0<*>, secondAction: Function0<*>, thirdAction: Function0<*>,
        fourthAction: Function0<*>, fifthAction: Function0<*>, sixthAction: Function0<*>, seventhAction: Function0<*>,
        eighthAction: Function0<*>, ninthAction: Function0<*>, tenthAction: Function0<*>, eleventhAction: Function0<*>,
        twelfthAction: Function0<*>, changed: Int, changed1: Int
    ) {
        this.state = state
        this.enabled = enabled
        this.firstHandler = firstHandler
        this.secondHandler = secondHandler
        this.thirdHandler = thirdHandler
        this.firstAction = firstAction
        this.secondAction = secondAction
        this.thirdAction = thirdAction
        this.fourthAction = fourthAction
        this.fifthAction = fifthAction
        this.sixthAction = sixthAction
        this.seventhAction = seventhAction
        this.eighthAction = eighthAction
        this.ninthAction = ninthAction
        this.tenthAction = tenthAction
        this.eleventhAction = eleventhAction
        this.twelfthAction = twelfthAction
        this.changed = changed
        this.changed1 = changed1
    }

    /**
     * The composer and flags casts behave as in the other holders: null passes, while a wrong
     * non-null type throws ClassCastException. HomeScreenLayout's return value is handed back as
     * is.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        return HomeScreenKt.HomeScreenLayout(this.state, this.enabled, this.firstHandler, this.secondHandler, this.thirdHandler, this.firstAction, this.secondAction, this.thirdAction, this.fourthAction, this.fifthAction, this.sixthAction, this.seventhAction, this.eighthAction, this.ninthAction, this.tenthAction, this.eleventhAction, this.twelfthAction, this.changed, this.changed1, composer as Composer?, flags as Int?)
    }
}
