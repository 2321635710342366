/* Stand-in for the Open Measurement SDK service script (the OMID stand-in measures nothing): it
   only marks the page as carrying the OM service. */
window.omidSessionInterface = window.omidSessionInterface || {};
