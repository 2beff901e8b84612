/*
 * Stores a string, two one-argument callbacks and twenty actions with their change and defaults
 * words. It replays them into HomeScreenKt.restartHomeScreenContent whenever invoke is called with
 * a composer and flags. The fields are set once by the constructor and never written again, so
 * repeated calls forward identical captured values.
 */
package com.evrabex.app.ui.home

import androidx.compose.runtime.Composer

// Holds the captured text and callbacks and forwards them, with the composer and change flags, when the composition restarts.
class HomeScreenContentRecomposer : Function2<Any?, Any?, Any?> {
    /**
     * The text is stored by reference and passed first, ahead of every callback.
     */
    @JvmField val text: String
    /**
     * There are two one-argument handlers: this one comes second in the call and secondHandler
     * comes just before twentiethAction. They share a type, so swapping them would still compile.
     */
    @JvmField val firstHandler: Function1<*, *>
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
    @JvmField val thirteenthAction: Function0<*>
    @JvmField val fourteenthAction: Function0<*>
    @JvmField val fifteenthAction: Function0<*>
    @JvmField val sixteenthAction: Function0<*>
    @JvmField val seventeenthAction: Function0<*>
    @JvmField val eighteenthAction: Function0<*>
    @JvmField val nineteenthAction: Function0<*>
    @JvmField val secondHandler: Function1<*, *>
    @JvmField val twentiethAction: Function0<*>
    /**
     * changed, changed1, changed2 and defaults are forwarded in this order right after
     * twentiethAction. Their bits are never read or altered here.
     */
    @JvmField val changed: Int
    @JvmField val changed1: Int
    @JvmField val changed2: Int
    @JvmField val defaults: Int

    /**
     * Parameter order matches the argument order of restartHomeScreenContent one to one. Adding or
     * removing an argument means changing the parameter list, the fields, the assignments and the
     * invoke call together.
     */
    constructor(
        text: String, firstHandler: Function1<*, *>, firstAction: Function0<*>, secondAction: Function0<*>,
        thirdAction: Function0<*>, fourthAction: Function0<*>, fifthAction: Function0<*>, sixthAction: Function0<*>,
        seventhAction: Function0<*>, eighthAction: Function0<*>, ninthAction: Function0<*>, tenthAction: Function0<*>,
        eleventhAction: Function0<*>, twelfthAction: Function0<*>, thirteenthAction: Function0<*>,
        fourteenthAction: Function0<*>, fifteenthAction: Function0<*>, sixteenthAction: Function0<*>,
        seventeenthAction: Function0<*>, eighteenthAction: Function0<*>, nineteenthAction: Function0<*>,
        secondHandler: Function1<*, *>, twentiethAction: Function0<*>, changed: Int, changed1: Int, changed2: Int,
        defaults: Int
    ) {
        this.text = text
        this.firstHandler = firstHandler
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
        this.thirteenthAction = thirteenthAction
        this.fourteenthAction = fourteenthAction
        this.fifteenthAction = fifteenthAction
        this.sixteenthAction = sixteenthAction
        this.seventeenthAction = seventeenthAction
        this.eighteenthAction = eighteenthAction
        this.nineteenthAction = nineteenthAction
        this.secondHandler = secondHandler
        this.twentiethAction = twentiethAction
        this.changed = changed
        this.changed1 = changed1
        this.changed2 = changed2
        this.defaults = defaults
    }

    /**
     * composer is cast to Composer? and flags to Int?, so a wrong non-null type fails here with
     * ClassCastException. Whatever restartHomeScreenContent returns becomes the result.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        return HomeScreenKt.restartHomeScreenContent(this.text, this.firstHandler, this.firstAction, this.secondAction, this.thirdAction, this.fourthAction, this.fifthAction, this.sixthAction, this.seventhAction, this.eighthAction, this.ninthAction, this.tenthAction, this.eleventhAction, this.twelfthAction, this.thirteenthAction, this.fourteenthAction, this.fifteenthAction, this.sixteenthAction, this.seventeenthAction, this.eighteenthAction, this.nineteenthAction, this.secondHandler, this.twentiethAction, this.changed, this.changed1, this.changed2, this.defaults, composer as Composer?, flags as Int?)
    }
}
