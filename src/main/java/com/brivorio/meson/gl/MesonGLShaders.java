package com.brivorio.meson.gl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;

/**
 * A GLSL fragment program. The source comes from a text or from a file such as
 * shaders/MesonSharpenFilter.glsl (relative to the working directory); the preprocessor
 * statements are put in front of it, after a #version line if it has one. Vertices go through the
 * fixed pipeline. Every call needs the drawable's GL context to be current.
 */
public class MesonGLShaders {
    /** The program in use on the GL context, so setUniform can reach a program that is not. */
    private static int currentProgram;

    private GLAutoDrawable drawable;
    private String fragmentShaderText;
    private String shaderFilename;
    private Vector preprocStatements = new Vector();
    private int program, shader;
    private boolean enabled;
    private Hashtable uniformLocations = new Hashtable();

    public MesonGLShaders(GLAutoDrawable drawable) {
        this.drawable = drawable;
    }

    public boolean isSupportedGLSL() {
        GL gl = drawable.getGL();
        return gl.isFunctionAvailable("glCreateShader") && gl.isFunctionAvailable("glUseProgram");
    }

    public void setFragmentShaderText(String text) {
        fragmentShaderText = text;
        shaderFilename = null;
    }

    public void setShaderFilename(String filename) {
        shaderFilename = filename;
        fragmentShaderText = null;
    }

    public void addPreprocStatement(String statement) {
        preprocStatements.addElement(statement);
    }

    /**
     * Compiles and links the program and leaves it in use. A missing file or a compile or link
     * error is reported on System.err and gives false, with no program.
     */
    public boolean load() {
        String source = fragmentShaderText;
        if (shaderFilename != null) {
            try {
                source = readFile(shaderFilename);
            } catch (IOException ex) {
                System.err.println("Shader " + shaderFilename + " not found: " + ex.getMessage());
                return false;
            }
        }
        if (source == null || !isSupportedGLSL()) return false;

        StringBuffer text = new StringBuffer();
        int body = 0;
        if (source.trim().startsWith("#version")) {
            body = source.indexOf('\n') + 1;
            text.append(source.substring(0, body));
        }
        for (int i = 0; i < preprocStatements.size(); i++)
            text.append(preprocStatements.elementAt(i)).append('\n');
        text.append(source.substring(body));

        GL gl = drawable.getGL();
        int[] status = new int[1];
        shader = gl.glCreateShader(GL.GL_FRAGMENT_SHADER);
        gl.glShaderSource(shader, 1, new String[] { text.toString() }, (int[]) null, 0);
        gl.glCompileShader(shader);
        gl.glGetShaderiv(shader, GL.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            System.err.println("Shader " + getName() + " does not compile:\n" + getShaderLog(gl));
            release();
            return false;
        }
        program = gl.glCreateProgram();
        gl.glAttachShader(program, shader);
        gl.glLinkProgram(program);
        gl.glGetProgramiv(program, GL.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            System.err.println("Shader " + getName() + " does not link:\n" + getProgramLog(gl));
            release();
            return false;
        }
        enable();
        return true;
    }

    /** Builds the program again with these preprocessor statements in place of the earlier ones. */
    public void reloadShader(String[] defines) {
        release();
        preprocStatements.removeAllElements();
        for (int i = 0; i < defines.length; i++) preprocStatements.addElement(defines[i]);
        load();
    }

    public void enable() {
        if (program == 0) return;
        drawable.getGL().glUseProgram(program);
        currentProgram = program;
        enabled = true;
    }

    public void disable() {
        if (enabled) {
            drawable.getGL().glUseProgram(0);
            currentProgram = 0;
        }
        enabled = false;
    }

    /** Builds the program if it has not been built yet, and puts it in use. */
    public void turnOn() {
        if (program == 0) load();
        enable();
    }

    public boolean isEnabled() {
        return enabled && currentProgram == program;
    }

    public void release() {
        GL gl = drawable.getGL();
        if (enabled) disable();
        if (program != 0) gl.glDeleteProgram(program);
        if (shader != 0) gl.glDeleteShader(shader);
        program = shader = 0;
        uniformLocations.clear();
    }

    public void setUniform(String name, float value) {
        int location = getUniformLocation(name);
        if (location < 0) return;
        int previous = useProgram();
        drawable.getGL().glUniform1f(location, value);
        restoreProgram(previous);
    }

    public void setUniform(String name, int value) {
        int location = getUniformLocation(name);
        if (location < 0) return;
        int previous = useProgram();
        drawable.getGL().glUniform1i(location, value);
        restoreProgram(previous);
    }

    /** -1 for a name the program does not use, as GL gives. */
    private int getUniformLocation(String name) {
        if (program == 0) return -1;
        Integer location = (Integer) uniformLocations.get(name);
        if (location == null) {
            location = new Integer(drawable.getGL().glGetUniformLocation(program, name));
            uniformLocations.put(name, location);
        }
        return location.intValue();
    }

    private int useProgram() {
        int previous = currentProgram;
        if (previous != program) drawable.getGL().glUseProgram(program);
        return previous;
    }

    private void restoreProgram(int previous) {
        if (previous != program) drawable.getGL().glUseProgram(previous);
    }

    private String getName() {
        return shaderFilename != null ? shaderFilename : "(text)";
    }

    private String getShaderLog(GL gl) {
        int[] length = new int[1];
        byte[] log = new byte[4096];
        gl.glGetShaderInfoLog(shader, log.length, length, 0, log, 0);
        return new String(log, 0, length[0]);
    }

    private String getProgramLog(GL gl) {
        int[] length = new int[1];
        byte[] log = new byte[4096];
        gl.glGetProgramInfoLog(program, log.length, length, 0, log, 0);
        return new String(log, 0, length[0]);
    }

    private static String readFile(String filename) throws IOException {
        InputStream in = new FileInputStream(filename);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
