/*
 * Draws a triangle mesh through Canvas.drawVertices. Each draw turns every vertex by a roll and a
 * facing angle, projects it obliquely, colours it from two fixed light directions and sorts faces
 * by a depth key. The constructor validates and unpacks the floats once and allocates scratch
 * arrays that each draw overwrites.
 */
package ru.zennoto.skybreak.patrol;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Renders a triangle mesh with per-vertex lighting, drawing faces sorted back to front.
 */
final class FlightMesh {
    /**
     * Floats per vertex: position at 0–2, normal at 3–5, colour at 6–8 and a shading flag at 9.
     */
    private static final int STRIDE = 10;
    private static final float LX = -0.265f;
    private static final float LY = 0.963f;
    private static final float LZ = -0.035f;
    private static final float RX = -0.476f;
    private static final float RY = 0.787f;
    private static final float RZ = -0.403f;

    private final float[] mesh;
    private final float[] vertices;
    private final int[] colors;
    private final short[] indices;
    private final long[] order;

    FlightMesh(byte[] data) {
        int values = data.length / 4;
        int count = data.length / (STRIDE * 4);
        // Data must be whole triangles of little-endian floats, 120 bytes each, with a vertex
        // count that fits a short. For example, 240 bytes give 60 floats, 6 vertices and 2 faces.
        if (data.length == 0 || data.length % (STRIDE * 12) != 0 || count > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid flight mesh");
        }
        mesh = new float[values];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(mesh);
        vertices = new float[count * 2];
        colors = new int[count];
        order = new long[count / 3];
        indices = new short[count];
    }

    void draw(Canvas canvas, Paint paint, float x, float y, float facing, float roll, int color) {
        float cy = (float) Math.cos(facing);
        float sy = (float) Math.sin(facing);
        float cr = (float) Math.cos(roll);
        float sr = (float) Math.sin(roll);
        for (int f = 0; f < order.length; f++) {
            float depth = 0;
            for (int corner = 0; corner < 3; corner++) {
                int index = f * 3 + corner;
                int o = index * STRIDE;
                // Roll turns the model in its x-y plane, then facing turns x and z around y.
                // Screen y adds depth times 0.94 and subtracts height times 0.34.
                float rx = mesh[o] * cr - mesh[o + 1] * sr;
                float ry = mesh[o] * sr + mesh[o + 1] * cr;
                float z = mesh[o + 2];
                float depthX = z * cy - rx * sy;
                vertices[index * 2] = x + rx * cy + z * sy;
                vertices[index * 2 + 1] = y + depthX * 0.94f - ry * 0.34f;
                // Normals get the same two turns, so the lights stay fixed relative to the screen
                // as the model turns.
                float normalX = mesh[o + 3] * cr - mesh[o + 4] * sr;
                float normalY = mesh[o + 3] * sr + mesh[o + 4] * cr;
                float normalZ = mesh[o + 5];
                colors[index] = shade(o, normalX * cy + normalZ * sy, normalY, normalZ * cy - normalX * sy, color);
                depth += ry * 0.0036f - depthX * 0.00014f;
            }
            // Rounded depth fills the high 32 bits and the face number fills the low ones. Sorting
            // therefore orders by depth and then by face, and an (int) cast recovers the face.
            order[f] = ((long) Math.round(depth * 100_000f) << 32) | f;
        }
        // Faces with larger keys are drawn later, over faces with smaller keys.
        Arrays.sort(order);
        for (int slot = 0; slot < order.length; slot++) {
            int face = (int) order[slot] * 3;
            indices[slot * 3] = (short) face;
            indices[slot * 3 + 1] = (short) (face + 1);
            indices[slot * 3 + 2] = (short) (face + 2);
        }
        paint.setColor(0xFFFFFFFF);
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.length, vertices, 0, null, 0, colors, 0,
                indices, 0, indices.length, paint);
    }

    /**
     * A flag above 0.5 ignores lighting and blends the material with the caller's colour: material
     * 0.5 with paint 255 gives 0.14 + 0.72 + 0.16 = 1.02, clamped to 255. Otherwise a channel is
     * material × (0.25 + 0.83 × diffuse) plus a highlight whose exponent is 42 for flags above
     * 0.25 and 28 otherwise. Material 0.8 with no diffuse or reflected light gives 0.2, or 51.
     */
    private int shade(int o, float nx, float ny, float nz, int paint) {
        float specialty = mesh[o + 9];
        float diffuse = Math.max(0, nx * RX + ny * RY + nz * RZ);
        float reflection = Math.max(0, nx * LX + ny * LY + nz * LZ);
        float highlight = (float) Math.pow(reflection, specialty > 0.25f ? 42 : 28) * 0.3f;
        float lit = 0.25f + diffuse * 0.83f;
        if (specialty > 0.5f) {
            int red = channel(mesh[o + 6], (paint >> 16) & 255);
            int green = channel(mesh[o + 7], (paint >> 8) & 255);
            int blue = channel(mesh[o + 8], paint & 255);
            return 0xFF000000 | red << 16 | green << 8 | blue;
        }
        int red = rgb(mesh[o + 6] * lit + highlight);
        int green = rgb(mesh[o + 7] * lit + highlight);
        int blue = rgb(mesh[o + 8] * lit + highlight);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private static int channel(float material, int paint) {
        return rgb(0.28f * material + 0.72f * paint / 255f + 0.16f);
    }

    private static int rgb(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }
}
