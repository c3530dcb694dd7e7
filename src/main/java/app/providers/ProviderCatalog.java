package app.providers;

import java.util.ArrayList;

/**
 * Holds the built-in list of provider entries.
 */
public class ProviderCatalog {
    /**
     * Must stay volatile for the double-checked locking in getInstance. Without it, another thread
     * could see a non-null reference to a catalog whose constructor has not finished, and read a
     * partly filled list.
     */
    private static volatile ProviderCatalog instance = null;
    /**
     * A private lock that no outside code can synchronize on, so callers cannot block getInstance
     * by holding it.
     */
    private static final Object lock = new Object();
    /**
     * Static, but assigned only by the private constructor, so it stays null until getInstance
     * runs for the first time. Each entry's last argument is its service id and matches the
     * comment above it. VoipClient's 0x25E is 606. Entries keep insertion order, so code that
     * needs them by ranking or service id must sort or scan the list.
     */
    private static ArrayList<ProviderEntry> providers;

    //constructor
    private ProviderCatalog(){
        //Initialize Provider Table
        providers = new ArrayList<>();
        // id of service call = 173
        providers.add(new ProviderEntry("12Voip", "http://www.12voip.com", ".com", 636, 100,173));
        // id of service call = 199
        providers.add(new ProviderEntry("Actionvoip", "http://www.actionvoip.com", ".com", 815, 300,199));
        // id of service call = 280
        providers.add(new ProviderEntry("BrowserCalls", "https://www.browsercalls.com", ".com", 1101, 300,280));
        // id of service call = 288
        providers.add(new ProviderEntry("BudgetVoip", "http://www.budgetvoip.com", ".com", 1123, 300,288));
        // id of service call = 258
        providers.add(new ProviderEntry("BudgetVoipCall", "http://www.budgetvoipcall.com", ".com", 967, 300,258));
        // id of service call = 283
        providers.add(new ProviderEntry("Call2India", "http://www.call2india.com", ".com", 1104, 300,283));
        // id of service call = 182
        providers.add(new ProviderEntry("CallEasy", "http://www.calleasy.com", ".com", 760, 100,182));
        // id of service call = 278
        providers.add(new ProviderEntry("CallingCardBuster", "http://www.callingcardbuster.co.uk", ".co.uk", 1099, 300,278));
        // id of service call = 205
        providers.add(new ProviderEntry("CallingCredit", "http://www.callingcredit.com", ".com", 829, 300,205));
        // id of service call = 259
        providers.add(new ProviderEntry("CallPirates", "http://www.CallPirates.com", ".com", 968, 300,259));
        // id of service call = 256
        providers.add(new ProviderEntry("CheapBuzzer", "http://www.cheapbuzzer.com", ".com", 965, 300,256));
        // id of service call = 213
        providers.add(new ProviderEntry("CheapVoip", "http://www.cheapvoip.com", ".com", 938, 300,213));
        // id of service call = 252
        providers.add(new ProviderEntry("CheapVoipCall", "http://www.cheapvoipcall.com", ".com", 961, 300,252));
        // id of service call = 260
        providers.add(new ProviderEntry("CosmoVoip", "http://www.cosmovoip.com", ".com", 969, 300,260));
        // id of service call = 250
        providers.add(new ProviderEntry("DialCheap", "http://www.dialcheap.com", ".com", 959, 300,250));
        // id of service call = 172
        providers.add(new ProviderEntry("DialNow", "http://www.dialnow.com", ".com", 626, 100,172));
        // id of service call = 218
        providers.add(new ProviderEntry("DiscountCalling", "http://www.discountcalling.com", ".com", 956, 300,218));
        // id of service call = 277
        providers.add(new ProviderEntry("DiscountVoip UK", "http://www.discountvoip.co.uk", ".co.uk", 1094, 300,277));
        // id of service call = 214
        providers.add(new ProviderEntry("EasyVoip", "http://www.easyvoip.com", ".com", 944, 300,214));
        // id of service call = 146
        providers.add(new ProviderEntry("FreeCall", "http://www.freeCall.com", ".com", 452, 100,146));
        // id of service call = 211
        providers.add(new ProviderEntry("FreeVoipDeal", "http://www.freevoipdeal.com", ".com", 917, 300,211));
        // id of service call = 253
        providers.add(new ProviderEntry("Frynga", "http://www.frynga.com", ".com", 962, 300,253));
        // id of service call = 251
        providers.add(new ProviderEntry("GlobalFreecall", "http://www.globalfreecall.com", ".com", 960, 300,251));
        // id of service call = 261
        providers.add(new ProviderEntry("HotVoip", "http://www.hotvoip.com", ".com", 970, 300,261));
        // id of service call = 144
        providers.add(new ProviderEntry("InternetCalls", "http://www.internetcalls.com", ".com", 443, 100,144));
        // id of service call = 191
        providers.add(new ProviderEntry("InterVoip", "http://www.intervoip.com", ".com", 779, 100,191));
        // id of service call = 203
        providers.add(new ProviderEntry("Jumblo", "http://www.jumblo.com", ".com", 825, 300,203));
        // id of service call = 168
        providers.add(new ProviderEntry("JustVoip", "http://www.justvoip.com", ".com", 587, 100,168));
        // id of service call = 152
        providers.add(new ProviderEntry("LowRateVoip", "http://www.lowratevoip.com", ".com", 487, 100,152));
        // id of service call = 262
        providers.add(new ProviderEntry("MegaVoip", "http://www.megavoip.com", ".com", 971, 300,262));
        // id of service call = 281
        providers.add(new ProviderEntry("MexicoBarato", "http://www.mexicobarato.com", ".com", 1102, 300,281));
        // id of service call = 284
        providers.add(new ProviderEntry("NairaCalls", "http://www.nairacalls.com", ".com", 1105, 300,284));
        // id of service call = 135
        providers.add(new ProviderEntry("NetAppel", "http://www.netappel.com", ".com", 339, 100,135));
        // id of service call = 175
        providers.add(new ProviderEntry("Nonoh", "http://www.nonoh.net", ".net", 645, 100,175));
        // id of service call = 285
        providers.add(new ProviderEntry("PanggilanMalaysia", "http://www.panggilanmalaysia.com", ".com", 1106, 300,285));
        // id of service call = 255
        providers.add(new ProviderEntry("PennyConnect", "http://www.pennyconnect.com", ".com", 964, 300,255));
        // id of service call = 282
        providers.add(new ProviderEntry("PinoyDialer", "http://www.pinoydialer.com", ".com", 1103, 300,282));
        // id of service call = 148
        providers.add(new ProviderEntry("Poivy", "http://www.poivy.com", ".com", 456, 100,148));
        // id of service call = 212
        providers.add(new ProviderEntry("PowerVoip", "http://www.powervoip.com", ".com", 934, 300,212));
        // id of service call = 257
        providers.add(new ProviderEntry("RebVoice", "http://www.rebvoice.com", ".com", 966, 300,257));
        // id of service call = 206
        providers.add(new ProviderEntry("Rynga", "http://www.rynga.com", ".com", 830, 300,206));
        // id of service call = 137
        providers.add(new ProviderEntry("SipDiscount", "http://www.sipdiscount.com", ".com", 401, 100,137));
        // id of service call = 198
        providers.add(new ProviderEntry("SmartVoip", "http://www.smartvoip.com", ".com", 814, 100,198));
        // id of service call = 174
        providers.add(new ProviderEntry("SmsListo", "http://www.smslisto.com", ".com", 641, 100,174));
        // id of service call = 167
        providers.add(new ProviderEntry("SMS discount", "http://www.smsdiscount.com", ".com", 586, 100,167));
        // id of service call = 263
        providers.add(new ProviderEntry("StuntCalls", "http://www.stuntcalls.com", ".com", 972, 300,263));
        // id of service call = 289
        providers.add(new ProviderEntry("SuperVoip", "http://www.supervoip.com", ".com", 1124, 300,289));
        // id of service call = 200
        providers.add(new ProviderEntry("Telbo", "http://www.telbo.com", ".com", 818, 300,200));
        // id of service call = 290
        providers.add(new ProviderEntry("VoipaLot", "http://www.voipalot.com", ".com", 1125, 300,290));
        // id of service call = 204
        providers.add(new ProviderEntry("VoipBlast", "http://www.voipblast.com", ".com", 826, 300,204));
        // id of service call = 264
        providers.add(new ProviderEntry("VoipBlazer", "http://www.voipblazer.com", ".com", 973, 300,264));
        // id of service call = 125
        providers.add(new ProviderEntry("VoipBuster", "http://www.voipbuster.com", ".com", 324, 100,125));
        // id of service call = 156
        providers.add(new ProviderEntry("VoipBuster PRO", "http://www.voipbusterpro.com", ".com", 580, 100,156));
        // id of service call = 219
        providers.add(new ProviderEntry("VoipCaptain", "http://www.voipcaptain.com", ".com", 957, 300,219));
        // id of service call = 147
        providers.add(new ProviderEntry("VoipCheapCom", "http://www.voipcheap.com", ".com", 453, 100,147));
        // id of service call = 138
        providers.add(new ProviderEntry("VoipCheapUK", "http://www.voipcheap.co.uk", ".co.uk", 321, 100,138));
        // id of service call = 254
        providers.add(new ProviderEntry("VoipChief", "http://www.voipchief.com", ".com", 963, 300,254));
        // id of service call = 145
        providers.add(new ProviderEntry("VoipDiscount", "http://www.voipdiscount.com", ".com", 445, 100,145));
        // id of service call = 210
        providers.add(new ProviderEntry("VoipGain", "http://www.voipgain.com", ".com", 916, 300,210));
        // id of service call = 220
        providers.add(new ProviderEntry("VoipJumper", "http://www.voipjumper.com", ".com", 958, 300,220));
        // id of service call = 216
        providers.add(new ProviderEntry("VoipMove", "http://www.voipmove.com", ".com", 954, 300,216));
        // id of service call = 179
        providers.add(new ProviderEntry("VoipRaider", "http://www.voipraider.com", ".com", 736, 100,179));
        // id of service call = 217
        providers.add(new ProviderEntry("VoipSmash", "http://www.voipsmash.com", ".com", 955, 300,217));
        // id of service call = 142
        providers.add(new ProviderEntry("VoipStunt", "http://www.voipstunt.com", ".com", 377, 100,142));
        // id of service call = 176
        providers.add(new ProviderEntry("VoipWise", "http://www.voipwise.com", ".com", 648, 100,176));
        // id of service call = 194
        providers.add(new ProviderEntry("VoipZoom", "http://www.voipzoom.com", ".com", 783, 100,194));
        // id of service call = 149
        providers.add(new ProviderEntry("WebcallDirect", "http://www.webcalldirect.com", ".com", 462, 100,149));
        // id of service call = 606
        providers.add(new ProviderEntry("VoipClient", "", ".com",4,5,0x25E));
        // id of service call = 52428
        providers.add(new ProviderEntry("VoipConnect", "", ".com", 2,500,52428));

    }

    // Thread safe singleton - double lock
    public static ProviderCatalog getInstance() {
        // Fast path. Once the catalog exists, callers return without taking the lock.
        if (instance == null) {
            // Threads that all saw null queue here, one at a time.
            synchronized (lock) {
                // Checked again because a thread that waited for the lock may find another thread
                // already built the catalog. Without this check, a second constructor call would
                // replace the static list, and callers still holding the old list would work on a
                // different one.
                if (instance == null)
                    instance = new ProviderCatalog();
            }
        }
        // Reads the volatile field once more, so this value is either the catalog published above
        // or one built by another thread.
        return instance;
    }

    //Return all the Provider's Objects
    public ArrayList<ProviderEntry> getProviders(){
        // Returns the shared list itself, not a copy. Any add, remove or reorder by a caller
        // changes what every other caller sees. The entries have public setters, so their fields
        // can also be changed through this list. No lock guards the list after construction.
        return providers;
    }

}
