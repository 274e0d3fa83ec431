/*
 * Declares a factory that builds a Listener from a RenderConfig.
 */
package app.render.listener;

import app.render.config.RenderConfig;

public interface ListenerFactory {

    Listener createListener(RenderConfig options);
}
