package co.garlador.garlador;

class DeviceInfo2Impl implements DeviceInfo2 {
    private String sessionId;

    @Override
    public synchronized String build() {
        if (sessionId == null) {
            sessionId = SdkUtils.randomString(16);
        }
        return sessionId;
    }

    @Override
    public synchronized void reset() {
        sessionId = null;
    }
}
