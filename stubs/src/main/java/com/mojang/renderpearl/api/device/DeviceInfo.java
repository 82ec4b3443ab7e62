// Stand-in for the GPU device description: names of the stand-in device, its depth range and timestamp period.
package com.mojang.renderpearl.api.device;

/** {@code timestampPeriod} is nanoseconds per timestamp tick. */
public record DeviceInfo(String name, String vendorName, String driverInfo, String backendName, boolean isZZeroToOne,
                         float timestampPeriod) {
}
