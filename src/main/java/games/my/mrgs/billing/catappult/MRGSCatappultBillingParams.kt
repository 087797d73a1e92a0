/*
 * Settings for the Catappult billing: the app's base64 public key.
 */
package games.my.mrgs.billing.catappult

class MRGSCatappultBillingParams(val base64PublicKey: String)
