@echo off
%1
pause
