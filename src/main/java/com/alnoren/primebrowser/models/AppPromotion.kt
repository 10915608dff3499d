/*
 * Holds a promotion reply with nullable fields, so any key absent from the JSON reads as null.
 */
package com.alnoren.primebrowser.models

/**
 * Parsed by Gson from the get_offer_list.php reply; status "1" means data holds an app to show.
 */
class AppPromotion(var status: String?, var data: Data?) {

    class Data(var image: String?, var appName: String?, var url: String?)
}
