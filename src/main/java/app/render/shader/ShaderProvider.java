/*
 * Contract for an object that supplies vertex and fragment shaders and plugin info, accepts a
 * render mode, and can be reset.
 */
package app.render.shader;

public interface ShaderProvider {

    org.rajawali3d.materials.shaders.d_2 getVertexShader();

    org.rajawali3d.materials.shaders.d_2 getFragmentShader();

    org.rajawali3d.materials.b_2.b_3 getPluginInfo();

    void setRenderMode(int renderMode);

    void reset();
}
