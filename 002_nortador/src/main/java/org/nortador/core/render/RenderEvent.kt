/*
 * Marker type for renders that add nothing beyond the base Render properties.
 */
package org.nortador.core.render

interface RenderEvent : Render
