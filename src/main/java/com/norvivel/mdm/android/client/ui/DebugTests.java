/*
 * Debug helper that feeds one hand-written server notification through
 * ServerNotificationHelper.executeInSameThread on a background thread. The notification is a
 * "document" named "afw". Its single action asks package afw.basic.functions to run
 * installKeyPair, passing an embedded certificate string, a password and request set to true. No
 * outcome is returned to the caller, and any failure is only printed.
 */
package com.norvivel.mdm.android.client.ui;

import com.norvivel.mdm.android.client.base.receivers.ServerNotificationHelper;

import org.json.JSONObject;

/**
 * Package-private, so only code in this package can call test1.
 */
class DebugTests {
    /**
     * Returns as soon as the thread starts, so the caller never learns whether the notification
     * was handled; calling it twice runs two independent threads.
     */
    public static void test1() {
        // A new thread keeps the JSON parsing and the notification handling off whichever thread
        // calls test1, such as the UI thread.
        new Thread(() -> {
            try {
                // JSONObject parses the literal first, so a syntax error throws JSONException
                // before executeInSameThread is reached. Tabs and newlines are only layout and are
                // ignored between JSON tokens. Each \\/ in the Java source becomes \/ in the text,
                // which the JSON parser reads as /. The parsed object has type, name and content
                // keys, with content.actions an array of one object holding ref, package, function
                // and parameters.
                ServerNotificationHelper.executeInSameThread(new JSONObject("{\"type\":\"document\", \n" +
                        "\t\"name\": \"afw\",\n" +
                        "\t\"content\": {\n" +
                        "\t\"actions\": [{\n" +
                        "\t\t\"ref\": \"Install identity certificate\",\n" +
                        "\t\t\"package\": \"afw.basic.functions\",\n" +
                        "\t\t\"function\": \"installKeyPair\",\n" +
                        "\t\t\"parameters\": {\n" +
                        "\t\t\t\"cert\": \"MIACAQMwgAYJKoZIhvcNAQcBoIAkgASCDDEwgDCABgkqhkiG9w0BBwGggCSABIIFYTCCBV0wggVZBgsqhkiG9w0BDAoBAqCCBPYwggTyMCQGCiqGSIb3DQEMAQMwFgQQtcMkxIrRzQ7Ue7CfR7M9uAICB9AEggTIab6wk3OBBb14FYFu3p6+ATSx2IhY2qhKQbt3oehwR3idzXdgTru1b4Ju75wcJ6O5rELD5dneryD9GkSmYBjAfOV6RnA8bnONBt9LL32xQW1NSybUEQBOoJT7k6ZWdK\\/aDQcCf2jzwFRdFyloj7BWdCe3HIz0DWLFBaGik3dfBqNJUh4+lIJjq2NL0L+rq9ltoUglbWVvqB4oGJe6j26fIh7+YfIjN5\\/AFBhiro7ALNssdxSd56cFgv97KXPKBliAJUfKCpJa1yVEHt\\/qv1BxBUWnxxe0qwGHNHX7vvcYYEgGvk7qbvPMjo1skSo+WQgwYlk4GRunk0VhCO2XmInp3s4bANZevaTbHvmQgH0b2UK7POFCZj1YBIaimj70ZPcn9cAIMzXmtENgBXZ5xMt5lAS1SINQGmOBLeRe0tGH5qDPB7ILO09tXdojvduFmROLnbCrLEo6IgHL3KHq2KxdJaksLbQuh8pUbT7EWEFO8XSRd7bAN6KD7ip8aZgILQNIYUrlbM5AjaZcpAIcDdK4I7n7Ux77gTCVg8vSz3ff8lO7yMe22VzAljyXg+7g3Nqra7f3kBMaaSeDIpPfdY8Uu\\/4e1BkVMoe7Ao\\/tgAYUmzeklALRQhnLJSxdDthPrNQBQ8MoE\\/k9FY31SoYoRrUO0t1HlywoH9Yipxj\\/UFj4NpXtfnDpaJmL1bpyDZoXS2bbtqE4KMTDVNCZqy7d1MZZXSanvRkDeoKryasZdrSMiFLA9+ZX5FBo6myHVnC6Ywme1uDnBCn3WoPpDhXIc+TKKJwLEOL5U6m0owEIEeerQSY\\/iGswbhBCCYuP85HH+wAase66SG824jfaL6Jhd+2Ah33V6O1bKCq2KVHJ1COOVbJfhyLkvdSUYG9ltDFKQljAtwDIlF7Bw2gCPMZpSgZEfMCIlvsgJHPiYL9++XpsxAq1NUXpJDaQpys0iF2LV+hKdxzddXZIo0fqwRya\\/QxzbKgVDqjNGqD1Ee2gFOPkJEuHWP\\/A18A8FXTDSbKUjbgcxjINRDbeiYMS57AFvRoxatJUyG9c4r664P4g2g17sFYopf8XSadxgcxM2c0\\/mJcJyo0A3VuL2+ub2ZvFOuGTDnDxXtQnLjX1c6Ooi0BiCEAw5O\\/6h1sMAs0p3r3N9AjpeLFn0V1nbW6k56nVZHBSQHPJrqqNmCwQxbn\\/jKA0gDyPLiedxTQdhYIFeuNTlH1Ilz6FiJ1emzeOPXfTcsFK+hxvPOHWf5L8lh4VjpVr01Clq7cIQgtUUFkusiNCgruH3um75F0LWFalZQH7g4IlJ\\/5Udv8Zu048XYZ+tf73d9hsl9SRh0YAxWFVZSZP5OWSQ5H5cv\\/ThUtFGnq3nGRIjD4bVDBlsbaaasS8ytYEL5RlFpf0dVopLjmgb3u9rxUViFMwiKow1QDiPxp6J3jZlRRDCs7F\\/8E5P\\/Pvn5vtXhzbcmMN2c6K8FWlGqNOe8nWfdAr9ZB3iMJBNMJcqLnwbSoS+MDwhNx7ZJtYyAIylzY6zqmCVXxFythK2Byf8bmiszF2pRQSP7vZfUUN+ICObcNSWd+W\\/abFbMraU7RcMibwn\\/GD4LlyiT\\/kFfiXRoUxOUDYO6jsf32MYvNVXUXgHnzGeNXV7kahMVAwKQYJKoZIhvcNAQkUMRweGgAgAEkARAAgAHYAbwBuACAAcwBlAHQAdQBwMCMGCSqGSIb3DQEJFTEWBBSh5\\/iJ2rsFgSy7sznyIcmiCmCn3QAAAAAAADCABgkqhkiG9w0BBwaggDCAAgEAMIAGCSqGSIb3DQEHATAkBgoqhkiG9w0BDAEGMBYEEEEZybfQA9G8gwB4XCqwdB0CAgfQoIAEggZQlccWavCRfilomwNhEs5qAPtRD1XH\\/Pm0GsUe5LGUmaTQ4qYArvD+RIA2\\/CHiNmyDHYUzdJLwDyDYKrAfrT9iNAO42UV3opti9OPvnycf9VEa\\/qK3fdoHhzKz6Tr\\/GQvsUpRxZFK06ypew9PEze9UeW8\\/Hja7rHWXqzfG6DHWA2Ho1J0ByW+DfZT7xCh7Zrte0vv4nosSVuR3f3nTgf2SjPnUdMGakH4blhkRtwf9xp0mBkcXR0kdq8ok9O+rmtNE6ikd4tbkJC1Br4vpRu4DP3\\/6xJL9diWkwQEIdVZ\\/eWhetyo4Ib3YjTJVikTi8CwZ3PGt4K6H3r4gYdlsI5udWEGOSwukw9p5WCLxzsYJtOuH\\/+3sZMnA5pstPjzLuEUZW\\/3odWTCUZ3WGXizACWbc+DeThJlQIcpGVfUgG3nnOgf1LDYfe3X1fnuDMVHVEt7bsnlHG49Wxpknf3vr7e7uQEzeudFmOvkfgPuKHyR7eFJ9wj3+evhpp7rP7ri5TuBvRjlbjF+uABOaoLQ22LXpi16W\\/+8EF30XLAmcX+\\/QjYlNb3Nm\\/ZKA4cdeE2rhzprT78aM1v9lDTDMk\\/xwGS\\/59ereHtIh0nlqQuT8VBWNIOcm6nI04ueLiy4eQ1xcaiRCRg6gMG0dGHrBCvH3WlOuiwrKYBnsA6PfRn9koUpNZznCltyZo4BvofsTKTkgMRUhh4Fn5Mc5k\\/t+eh5ZX3ovTd7N\\/oGMKqX\\/Qf06c5QKpY9PSsXSYGgaXQIfud6AgCpVPbKhmUkFE47UIzNF8PTLP8nfwidsSgn2idYPgUkIEMaTqqB+qtPEYsSuK\\/ziTo9gsN2gbjUXdV329sMS3VLx6bI07XE+qKmMDX1fCgg\\/sGy7CgUTDy9PKN25+sqMJErM+A0oRcR\\/sp9IZQaaNOzNt99Gde0h8dYWRWVijAjj8w0I7p9AsfGv1zQ8JL4Rj3iZxYCslLhvv9l5Ak7eDnlt6I+5D5efrGEKt0JPuug1pyF1vYUbrfN3j0ZSA4UE8HXyOowWbkUZNz19PU8mIv+JgaP9Rr\\/p2iTXBB58ayT4ixyoF4x8AwTxq28WDhcYOSNGD3+ZhMSC6ZGZzYLnbEsBkGjL6z06\\/5j9P0Atg+AoUzcN88B4RV5g4x+JGGeZG0oeBzNQumTYz1hBo0V+tlTTUmYZ4ZvzcBzYJh4DoY2VMgYzZaWPG3cDLeFItK4SKAIiVKwclrUWipZsRafte5OuESHAIGdc0YLDVH\\/t72XDv5BwjoIIkrnvVAQ0MAYYrXp5ZCSaRuiAucDp98RSfMPXDXDdb9VFRzeh12FmD9siQpWwChp\\/hKQOfn08UlBSdzXds0sGR\\/hJ9hXUPecNqGheXH8AWOwWXgyv5mAi29wbKUUDXIUsWa\\/N6m0M2Wsuc63J8OGXIWocJ5FdheX7nh3v1K5OUKqlSq8LSa90HcRIPIWWp+Ii9ZCBcn9xsyLLc3pHhNRrpcT7D+3qXEfjfzk4EmGIvPI0ItZ3Sdb4AMZrUVjjNA\\/h8pCRGdiGKMYlae623QRPgGrefWufn3+FrVxBKbJypD9+mcgg0RJaUD3sS8ot7kXSrXZnX5AFrRfaAZa22na7AtxBaZGGJQ4s0aTC19W5Y9foiU\\/0WHpEWC5\\/a0cElXQ9SQOgVZhbEeqOm9bANAXFX8vj\\/EsmdBY5yr6F3GagKp+yvoyLvldjbllOgVpu7ODvB41dMbolqEZkw9sE2lYDvx1La2frP86ihbj334p7fKh9xF31LoIU+6Hsxkx7aotKzkC\\/gsa4EtmRNp6MwLIRoWJqjlsw2+5ItDtR9UFitoMm3IyaHBv54CGHPFo5t0XiVeUz8WkUi+mGovLDBQk+ZpUaMFS\\/ngEOun3jyQemkbY5oAGKqeCk1rlN+0n+ReT6dZ27aJwuu0xJ\\/qTjTah\\/oy0LEhSTrBa\\/2e1IEAazkDoGdVDiXxUNh79LLY6PGDZUlBEBUA6KHzauO9oCITmHcmRYSJxp\\/HO65ivKpQ8gPNwlp3tAGDTBOTcQrokL1JD4PAz\\/Hag22ZWUZ10prilnDxXt7Mv6DN5VJi9KVOhwXuyhO2Whf9TOmPHyh6t1x3j8rQZVmdlAp+NVKcIzgBJvrrKRGcpZ35\\/q0IAlkKECg9d87JjHegsIfh3KjMECLM1MOux0g+UAAAAAAAAAAAAAAAAAAAAAAAAMDkwITAJBgUrDgMCGgUABBT5OQzXvzVKp+08n0lGMevdhXPQbwQQiI+tnOG3N0rKgupJ+MqsmAICB9AAAA==\",\n" +
                        "\t\t\t\"password\": \"<certificate-password>\",\n" +
                        "\t\t\t\"request\": true\n" +
                        "\t\t}\n" +
                        "\t}]\n" +
                        "}\n" +
                        "}"));

            } catch (Throwable tr) {
                // Throwable is caught, so errors as well as exceptions from parsing or handling
                // are printed and end the thread instead of propagating.
                tr.printStackTrace();
            }
        }).start();


    }
}
