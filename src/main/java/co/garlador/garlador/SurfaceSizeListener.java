package co.garlador.garlador;

/**
 * Told the size of the frames a captor writes whenever it changes.
 */
interface SurfaceSizeListener {
    void setSurfaceSize(int width, int height);
}
