/*
 * Captures every argument of one home screen call in immutable fields so that the same call can be
 * made again through the two-argument function interface. The constructor copies each parameter
 * into its matching field. invoke passes all of them, in that order, to
 * HomeScreenKt.restartHomeScreen and adds only the composer and flags it is handed. Nothing is
 * computed or checked here.
 */
package com.evrabex.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the home screen arguments and forwards them, with the composer and change flags, when the composition restarts.
class HomeScreenRecomposer : Function2<Any?, Any?, Any?> {
    /**
     * The view model stays reachable for as long as this object is held, because the reference is
     * kept in a field.
     */
    @JvmField val viewModel: HomeViewModel
    /**
     * Twenty-two callbacks share the type Function0<*>, so the compiler cannot catch two of them
     * being swapped. Only their position in the invoke call ties each one to its parameter of
     * restartHomeScreen.
     */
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
    @JvmField val twentiethAction: Function0<*>
    /**
     * This is the one one-argument callback, and it sits between the twentieth and twenty-first
     * actions. invoke passes it at that same position, so the constructor, the fields and the call
     * must stay in step.
     */
    @JvmField val handler: Function1<*, *>
    @JvmField val twentyFirstAction: Function0<*>
    @JvmField val twentySecondAction: Function0<*>
    @JvmField val modifier: Modifier
    /**
     * The three change words and the defaults word are fixed at construction. Every invoke
     * therefore forwards the same four values, while only the composer and flags differ from call
     * to call.
     */
    @JvmField val changed: Int
    @JvmField val changed1: Int
    @JvmField val changed2: Int
    @JvmField val defaults: Int

    /**
     * The body only assigns and does no copying or checking of its own, so each value reaches the
     * callee exactly as it was given.
     */
    constructor(
        viewModel: HomeViewModel, firstAction: Function0<*>, secondAction: Function0<*>, thirdAction: Function0<*>,
        fourthAction: Function0<*>, fifthAction: Function0<*>, sixthAction: Function0<*>, seventhAction: Function0<*>,
        eighthAction: Function0<*>, ninthAction: Function0<*>, tenthAction: Function0<*>, eleventhAction: Function0<*>,
        twelfthAction: Function0<*>, thirteenthAction: Function0<*>, fourteenthAction: Function0<*>,
        fifteenthAction: Function0<*>, sixteenthAction: Function0<*>, seventeenthAction: Function0<*>,
        eighteenthAction: Function0<*>, nineteenthAction: Function0<*>, twentiethAction: Function0<*>,
        handler: Function1<*, *>, twentyFirstAction: Function0<*>, twentySecondAction: Function0<*>,
        modifier: Modifier, changed: Int, changed1: Int, changed2: Int, defaults: Int
    ) {
        this.viewModel = viewModel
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
        this.twentiethAction = twentiethAction
        this.handler = handler
        this.twentyFirstAction = twentyFirstAction
        this.twentySecondAction = twentySecondAction
        this.modifier = modifier
        this.changed = changed
        this.changed1 = changed1
        this.changed2 = changed2
        this.defaults = defaults
    }

    /**
     * Both parameters arrive as Any?. A non-null composer that is not a Composer, or non-null
     * flags that are not an Int, throws ClassCastException before restartHomeScreen runs, while
     * null passes both casts. The callee's result is returned unchanged.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        return HomeScreenKt.restartHomeScreen(this.viewModel, this.firstAction, this.secondAction, this.thirdAction, this.fourthAction, this.fifthAction, this.sixthAction, this.seventhAction, this.eighthAction, this.ninthAction, this.tenthAction, this.eleventhAction, this.twelfthAction, this.thirteenthAction, this.fourteenthAction, this.fifteenthAction, this.sixteenthAction, this.seventeenthAction, this.eighteenthAction, this.nineteenthAction, this.twentiethAction, this.handler, this.twentyFirstAction, this.twentySecondAction, this.modifier, this.changed, this.changed1, this.changed2, this.defaults, composer as Composer?, flags as Int?)
    }
}
