/*
 * Maps each UI image to a path string under /images/. This class holds only strings and loads
 * nothing. Every property is open, so a subclass can override single paths and inherit the rest.
 * Callers that read through an instance get the overriding value.
 */
package org.nortador.sharedui.res

open class DefaultImageBundle {
    /**
     * Each value is stored per instance. An override in a subclass adds its own backing field, but
     * the base initializer still runs.
     */
    open val icChat = "/images/ic_chat.png"
    open val icExplore = "/images/ic_explore.png"
    open val icHelp = "/images/ic_help.png"
    open val icRemote = "/images/ic_remote.png"
    open val icProfile = "/images/ic_profile.png"
    open val icTeacherToolkit = "/images/ic_teacher_toolkit.png"
    open val icTimerClose = "/images/ic_close_timer.png"
    open val icTimerHide = "/images/ic_hide_timer.png"
    /**
     * The property names say minimize and maximize, while the files are named compact and expand,
     * so search by file name when tracing an asset.
     */
    open val icTimerMinimize = "/images/ic_timer_compact.png"
    open val icTimerMaximize = "/images/ic_timer_expand.png"
    open val icTimerPause = "/images/ic_pause_timer.png"
    open val icTimerPlay = "/images/ic_play_timer.png"
    open val icHandDrawTool = "/images/ic_hand_draw_tool.png"
    open val icStraightLineTool = "/images/ic_straightline_tool.png"
    open val icRectangleTool = "/images/ic_rectangle_tool.png"
    open val icEllipseTool = "/images/ic_ellipse_tool.png"
    open val icAnnotationsUndo = "/images/ic_annotations_undo.png"
    open val icAnnotationsRedo = "/images/ic_annotations_redo.png"
    open val icAnnotationsClear = "/images/ic_annotations_clear.png"
    open val icAnnotationsClose = "/images/ic_annotations_close.png"
    open val icArrowLeft = "/images/ic_arrow_left.png"
    open val icArrowRight = "/images/ic_arrow_right.png"
    open val icFtueClose = "/images/ic_ftue_close.png"
    /**
     * ftue1 through ftue8 are separate properties with nothing indexing them, so adding a ninth
     * image needs a new property.
     */
    open val ftue1 = "/images/ftue1.png"
    open val ftue2 = "/images/ftue2.png"
    open val ftue3 = "/images/ftue3.png"
    open val ftue4 = "/images/ftue4.png"
    open val ftue5 = "/images/ftue5.png"
    open val ftue6 = "/images/ftue6.png"
    open val ftue7 = "/images/ftue7.png"
    open val ftue8 = "/images/ftue8.png"
    open val icTranscriptWarning = "/images/ic_transcript_warning.png"
    open val icTranscriptSuccess = "/images/ic_transcript_success.png"
    open val icTeacher = "/images/ic_teacher.png"
    /**
     * Here the file name puts close before error, the reverse of the property name.
     */
    open val icErrorClose = "/images/ic_close_error.png"
    open val icCopy = "/images/ic_copy.png"
    open val splashBackground = "/images/splash_background.png"
    open val splashSpinner = "/images/splash_spinner.png"
    open val icCloseDialog = "/images/ic_close_dialog.png"
    open val selectedTick = "/images/selected_tick.png"
    /**
     * This file ends in _ic instead of starting with ic_.
     */
    open val classNotesIcon = "/images/classnotes_ic.png"
    /**
     * The timer images below skip the ic_timer_ naming, and this one adds an extended prefix.
     */
    open val timerSnack = "/images/ic_extended_timer_snack.png"
    open val timerBath = "/images/ic_timer_bath.png"
    open val timerFocus = "/images/ic_timer_focus.png"
}
