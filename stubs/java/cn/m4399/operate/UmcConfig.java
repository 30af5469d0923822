// Stand-in for the client config of the China Mobile one-key login SDK (outside code, copied into
// this package by the first commit but not included): ConfigCache builds a default one.
package cn.m4399.operate;

public class UmcConfig {
    public static class UmcConfigBuilder {
        public UmcConfig build() {
            return new UmcConfig();
        }
    }
}
