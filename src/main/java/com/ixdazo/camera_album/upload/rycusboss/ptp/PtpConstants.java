/*
 * Holds the PTP codes that the commands write and compare, as plain int constants grouped into
 * nested classes for container types, operation codes and response codes. responseToString maps a
 * response code back to its constant's name by reflection over the Response class's public fields.
 * A constant added there is therefore named in error messages without further code.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp;

import java.lang.reflect.Field;

/**
 * Codes of the PTP standard (ISO 15740) that this plug-in sends or reads.
 */
public class PtpConstants {

    /**
     * Container types, the 16-bit field after a container's length.
     */
    public static class Type {
        /**
         * Command.encodeCommand writes these as a 16-bit field through a short cast, so each value
         * must fit in 16 bits.
         */
        public static final int Command = 0x0001;
        public static final int Data = 0x0002;
        public static final int Response = 0x0003;
    }

    /**
     * Each code goes into the container's 16-bit code field through a short cast. All values here
     * lie below 0x10000, so the cast keeps them whole.
     */
    public static class Operation {
        public static final int GetDeviceInfo = 0x1001;
        public static final int OpenSession = 0x1002;
        public static final int CloseSession = 0x1003;
        public static final int GetStorageIDs = 0x1004;
        public static final int GetObjectHandles = 0x1007;
        public static final int GetObjectInfo = 0x1008;
        public static final int GetObject = 0x1009;
        public static final int GetThumb = 0x100A;
        public static final int GetDevicePropDesc = 0x1014;
        public static final int GetPartialObject = 0x101B;
    }

    /**
     * These are compared with Command.getResponseCode, which masks the 16-bit field with 0xFFFF. A
     * code such as 0x2001 therefore compares as a positive int equal to OK. The values are
     * distinct, so responseToString finds at most one name per code.
     */
    public static class Response {
        public static final int Undefined = 0x2000;
        public static final int OK = 0x2001;
        public static final int GeneralError = 0x2002;
        public static final int SessionNotOpen = 0x2003;
        public static final int InvalidTransactionID = 0x2004;
        public static final int OperationNotSupported = 0x2005;
        public static final int ParameterNotSupported = 0x2006;
        public static final int IncompleteTransfer = 0x2007;
        public static final int InvalidStorageID = 0x2008;
        public static final int InvalidObjectHandle = 0x2009;
        public static final int DevicePropNotSupported = 0x200A;
        public static final int InvalidObjectFormatCode = 0x200B;
        public static final int StoreFull = 0x200C;
        public static final int ObjectWriteProtected = 0x200D;
        public static final int StoreReadOnly = 0x200E;
        public static final int AccessDenied = 0x200F;
        public static final int NoThumbnailPresent = 0x2010;
        public static final int SelfTestFailed = 0x2011;
        public static final int PartialDeletion = 0x2012;
        public static final int StoreNotAvailable = 0x2013;
        public static final int SpecificationByFormatUnsupported = 0x2014;
        public static final int NoValidObjectInfo = 0x2015;
        public static final int InvalidCodeFormat = 0x2016;
        public static final int UnknownVendorCode = 0x2017;
        public static final int CaptureAlreadyTerminated = 0x2018;
        public static final int DeviceBusy = 0x2019;
        public static final int InvalidParentObject = 0x201A;
        public static final int InvalidDevicePropFormat = 0x201B;
        public static final int InvalidDevicePropValue = 0x201C;
        public static final int InvalidParameter = 0x201D;
        public static final int SessionAlreadyOpen = 0x201E;
        public static final int TransactionCancelled = 0x201F;
        public static final int SpecificationOfDestinationUnsupported = 0x2020;
    }

    /**
     * The name of a response code, e.g. "DeviceBusy"; a code the standard does not name gives its
     * hex form, e.g. "0xa001".
     */
    public static String responseToString(int code) {
        // getFields gives only public fields, in no fixed order, which is harmless while no two
        // constants share a value.
        for (Field field : Response.class.getFields()) {
            try {
                // Every field of Response is static, so getInt reads it with a null receiver.
                if (field.getInt(null) == code) {
                    return field.getName();
                }
            } catch (IllegalAccessException ignored) {
                // public constants only
            }
        }
        // When no constant matches, the code is printed in lower-case hex without padding: 0xA001
        // gives "0xa001" and a code of 0 gives "0x0".
        return "0x" + Integer.toHexString(code);
    }
}
