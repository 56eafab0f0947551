// Stands in for MuPDF's FilePicker (com.artifex.mupdfdemo), for its FilePickerSupport type.
package com.artifex.mupdfdemo;

public abstract class FilePicker {

    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
