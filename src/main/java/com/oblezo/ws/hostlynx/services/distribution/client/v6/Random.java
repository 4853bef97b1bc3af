/*
 * Holds nothing but a fixed table of fifty strings, read by position. The table is static and
 * built when the class loads, so every caller sees the same array. Whoever picks an entry must
 * keep the index between 0 and 49; any other value throws ArrayIndexOutOfBoundsException. Within
 * this package the simple name Random means this class, unless java.util.Random is imported
 * explicitly.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

/**
 * Keys shared with the v6 distribution server. The client token of a call is the hash of the key
 * picked by the authorization token (CmsManagerV6.calculateTokenIndex gives an index 0..49) with
 * the token itself, so both sides must hold the same list in the same order.
 */
public class Random {

    /**
     * An entry is identified only by its position: inserting, removing or reordering one string
     * shifts what every later index selects, so the table can change only together with its
     * counterpart.
     */
    public static final String[] KEY_LIST = new String[] {
            "YK0fFWqcajQLE9WVxuXbrFZm",
            "U3A6IIRgmKJSZUqQZNRf2Bvf",
            "xZAZqCSgWmSOYsg8cL5m0P6x",
            "F716mGKPS5ZG6bOxpMBtwLhf",
            "G4RHmhMQrtUmyEoiMn134SHa",
            "mXkbPvJ5QNNtxyHysiRFdlBM",
            "VzgCpZf5MQ34CCY1yYeHBEtT",
            "0A8fmVRrCFUY9lbbIhqLZxmq",
            "GCv7HqA74ANFrMEQEFjUyFtO",
            "ZDuxQk67NySMruPzFUYk70sJ",
            "aNC9dlbNXKhRTxx8F2Ld6mj8",
            "rNaBZYZ0HFeEogxx9jROpMuj",
            "cOQgTgcPEDU5eObSJiN17fkN",
            "O6q615PCFSbYOi08m67CEXCC",
            "JrETLe1Zsxsx8cfG2rrr9EBC",
            "7xcTfp0MOpIVcVlvxcd8VWW8",
            "nSBv4ekURhzJiDVFOeiewHbl",
            "HTjlsVjGK2yYo8oSKT6iASkW",
            "upJKaYZKymWu2yHCaz2HJ2Qi",
            "ToPIZVxrQljkSOiyedacEWdh",
            "PTIgRxMcdIoYAoWKS78sfEeU",
            "K3dk5QCh9hSldR6bW1RUBPTs",
            "qCom02PXIYPnrLaqHYUVT3Rv",
            "XHfLMPcxxSho8Wbx6S8vBR1d",
            "wibaveFaD1qfRLNroiiAIlpQ",
            "yMBKHO1E7rqit4cmWCgZlKg8",
            "7ZaGkhjLzEF33HXSIZYEn1P5",
            "yjX6D362avAquisxL2RxoaXt",
            "lfANNXo7PfmyAiW661jH79dH",
            "HX9F6x4v1TLy3rPQZ9eqichL",
            "MNUj0GGhYSWX9ff1QWhnwvkU",
            "06pl9loOi3EV7DNhUNiDZmKx",
            "UjvOq6erWad4PbEODudar5Ug",
            "y7NvgV12xj1WjxQWEVzYb8I4",
            "1jgCxa58iRJEqeEhzTmYI3kC",
            "vqZIXwsIS4rCJ4TXcGVpQNaH",
            "40FJIqk2cua2nKtmjrdrUtS4",
            "xnTUkMaf040wKlwlE7OoEy4J",
            "NwhPUfBdL5NnMCroOdEQPG1H",
            "qHrOxtYBVxgWIA5Pk8rdPGu0",
            "QGdfQhdCBIflRqwaerTtwyzL",
            "T21TeVhsZFCUq5tpXa6dXGI3",
            "yjoYsPP3V5agqY9iJhbzqFne",
            "UrWl4ijg2bYnMu5A5SENKFCu",
            "9NDmZlIhoQ0izoLwDKXPrL1M",
            "2mK6oVbApzKVh6Pc5uxZFPq6",
            "BytxHTLxL5dAOLltsLQEpgD4",
            "KkxKBR9DZueDBFa24gMeEBOd",
            "Ob1U0GHwxk6lEIezLMhbw0Po",
            "NVIq17MH4Z7q1YyxT8aNwAtl"
    };
}
