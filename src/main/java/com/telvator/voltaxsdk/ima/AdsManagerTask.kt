/*
 * Lists the commands that an AdsProvider's handleTask applies to its ads manager.
 */
package com.telvator.voltaxsdk.ima

enum class AdsManagerTask{
    ADS_MANAGER_START,
    ADS_MANAGER_PAUSE,
    ADS_MANAGER_RESUME,
    ADS_MANAGER_DESTROY
}
