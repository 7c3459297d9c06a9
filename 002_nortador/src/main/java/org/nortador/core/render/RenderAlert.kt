/*
 * Marks renders shown as alerts and adds nothing beyond Render.
 */
package org.nortador.core.render

public interface RenderAlert : Render
