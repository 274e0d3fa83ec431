/*
 * Abstract ShaderProvider with no members of its own, so concrete subclasses must implement every
 * interface method.
 */
package app.render.shader;

public abstract class EmptyShaderProvider implements ShaderProvider {

}
