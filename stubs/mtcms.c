/*
 * Stand-in for MTCMS.DLL, the reader's core library that MTCMSJ.DLL is loaded beside. Nothing
 * calls into it, so it is empty; the stand-in reader lives in mtcmsj.c.
 */
